/*
 * ArrayAdapter that draws both the closed spinner view and each dropdown row with the same
 * buildView. Each row shows a LanguageItem's name and a flag drawable chosen by comparing its
 * language code against a fixed set of codes.
 */
package garritra.com.osiris.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import garritra.com.osiris.R;
import garritra.com.osiris.model.LanguageItem;

import java.util.ArrayList;

public class LanguageAdapter extends ArrayAdapter<LanguageItem> {
    private Context context;
    private ArrayList<LanguageItem> languages ;
    private ArrayList<Integer> flagResIds;

    /**
     * languageItems is handed to ArrayAdapter and also kept as languages, so the positions
     * buildView reads match the adapter's own items.
     */
    public LanguageAdapter(Context context, int resource, ArrayList<LanguageItem> languageItems, ArrayList<Integer> languageFlags) {
        super(context, resource, languageItems);
        this.context=context;
        this.flagResIds=languageFlags;
        this.languages = languageItems;
    }


    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // The dropdown rows and the selected view are built identically, so a layout change here
        // affects both.
        return buildView(position,convertView,parent);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        return buildView(position,convertView,parent);
    }

    /**
     * Inflates a fresh language_row on every call without reusing convertView. The name comes from
     * languages at the same position.
     */
    public View buildView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.language_row,parent,false);
        TextView nameView= view.findViewById(R.id.weekofday);
        View dummyView = view.findViewById(R.id.dummy_whiteview);
        nameView.setText(languages.get(position).getName());
        ImageView flagView = view.findViewById(R.id.spiner_icon);
        // Codes are compared exactly with equals, so case matters. Example: "en" picks
        // englandflag, while "EN", or any code outside de, en, da, el, es, fr, it, nl, pl, ro and
        // tr, sets no drawable and leaves whatever the layout gives. getCode must not return null
        // here.
        if(languages.get(position).getCode().equals("de")){
            flagView.setImageDrawable(context.getResources().getDrawable(R.drawable.germanyflag));}
        else if(languages.get(position).getCode().equals("en")){
            flagView.setImageDrawable(context.getResources().getDrawable(R.drawable.englandflag));}
        else if(languages.get(position).getCode().equals("da")){
                flagView.setImageDrawable(context.getResources().getDrawable(R.drawable.danishflag));}
        else if(languages.get(position).getCode().equals("el")){
            flagView.setImageDrawable(context.getResources().getDrawable(R.drawable.greeceflag));}
         else if(languages.get(position).getCode().equals("es")){
             flagView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_spain_flag));}
        else if(languages.get(position).getCode().equals("fr")){
            flagView.setImageDrawable(context.getResources().getDrawable(R.drawable.franceflag));}
        else if(languages.get(position).getCode().equals("it")){
             flagView.setImageDrawable(context.getResources().getDrawable(R.drawable.italyflag));}
        else if(languages.get(position).getCode().equals("nl")){
            flagView.setImageDrawable(context.getResources().getDrawable(R.drawable.belgiumflag));}
        else if(languages.get(position).getCode().equals("pl")){
            flagView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_polland_flag));}
        else if(languages.get(position).getCode().equals("ro")){
            flagView.setImageDrawable(context.getResources().getDrawable(R.drawable.romaniaflag));}
        else if(languages.get(position).getCode().equals("tr")){
            flagView.setImageDrawable(context.getResources().getDrawable(R.drawable.turkeyflag));}
        // Only the row at position 8 hides dummyView. Every other position, including any after 8,
        // shows it.
        if(position==8){
            dummyView.setVisibility(View.GONE);
        }else{
            dummyView.setVisibility(View.VISIBLE);
        }
        return view;
    }

}
