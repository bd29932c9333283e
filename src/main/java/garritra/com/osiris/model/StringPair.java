/*
 * Holds two mutable strings as a pair, reachable both through the public fields and through plain
 * getters and setters.
 */
package garritra.com.osiris.model;

/**
 * Пара строк для сопоставления
 *
 */
public class StringPair {
    public String first;
    public String second;

    public String getSecond() {
        return second;
    }

    public String getFirst() {
        return first;
    }

    public void setSecond(String second) {
        this.second = second;
    }

    public void setFirst(String first) {
        this.first = first;
    }
}
