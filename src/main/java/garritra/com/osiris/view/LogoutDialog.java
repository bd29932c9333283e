package garritra.com.osiris.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import garritra.com.osiris.R;

/**
 *
 Этот класс используется для создания всплывающего окна с предупреждающим сообщением о выходе
 *
 */
public class LogoutDialog extends Dialog implements
        View.OnClickListener {


    /**
     * Контекст текущего рабочего пространства приложения
     */
    private Context context;


    /**
     * Ссылка на интрефейс {@link LogoutListener}
     */
    private LogoutListener listener;

    /**
     * @param context - контекст {@link #context}
     * @param listener- ссылка на интрефейс {@link #listener}
     */
    public LogoutDialog(Context context, LogoutListener listener) {
        // The listener is kept as given. It must be non-null by the time OK is tapped, because
        // onClick calls it without a check.
        super(context);
        this.context = context;
        this.listener = listener;
    }

    /**
     * Связывает кнопки с диалоговым окном
     */
    private void bindButtons() {
        findViewById(R.id.logout_dialogCancelBUT)
                .setOnClickListener(this);
        findViewById(R.id.logout_dialogOkBUT)
                .setOnClickListener(this);
    }

    /**
     * Обрабатывает все события, связанные с нажатием кнопки
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.logout_dialogCancelBUT:
                dismiss();
                break;
            case R.id.logout_dialogOkBUT:
                // The dialog is dismissed before onConfirm runs, so it is already closed whatever
                // the listener does next.
                dismiss();
                listener.onConfirm();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView. Android rejects window feature
        // requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.exit_dialog);
        // Back and outside taps do nothing, so the dialog only closes through one of the two
        // buttons.
        setCancelable(false);
        bindButtons();
    }

    /**
     * Интерфейс для реализации ответа на нажатие кнопки «ОК»
     */
    public interface LogoutListener {
        /**
         * Вызывается при нажатии кнопки «ОК» во всплывающем диалоговом окне
         *
         */
        void onConfirm();
    }

}
