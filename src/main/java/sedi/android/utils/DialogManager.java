package sedi.android.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ru.taxioptimal.driver.R;

/**
 * Process-wide singleton that keeps one dialog at a time; each showDialog call replaces
 * mAlertDialog without dismissing the previous dialog.
 */
public class DialogManager {
    private static final DialogManager ourInstance = new DialogManager();
    private AlertDialog mAlertDialog;
    private Context mContext;

    public static DialogManager getInstance() {
        return ourInstance;
    }

    private DialogManager() {}

    public Context getContext() {
        return mContext;
    }

    /**
     * Must be set before showDialog, because the builder and the layout inflater both use this
     * context.
     */
    public void setContext(Context context){
        mContext = context;
    }

    public void showDialog(String message, String title, final IAction action, String positiveText, String negativeText, String button3text,
                           boolean cancelable, boolean linkedDialog) {

        // создаем диалоговое окно
        mAlertDialog = new AlertDialog.Builder(mContext).create();

        // устанавливаем заголовок
        if (title != null)
            mAlertDialog.setTitle(title);
        // присваиваем сообщение
        if (message != null)
            mAlertDialog.setMessage(message);
        mAlertDialog.setCancelable(cancelable);// закрытие по Back

        // если есть текст на кнопке "Положительной"
        if (positiveText != null)// добавляем кнопку

        {// присваиваем текст на кнопке и слушатель
            mAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    positiveText, (dialog, which) -> {
                        // With a null action the positive button only closes the dialog.
                        if (action != null)
                            action.action();// Вызов исполнителя при выборе
                        // определенной опции
                        dialog.dismiss();// автоматическое закрытие диалогового окна
                    });
        }

        // The custom view shows the title and message again on top of setTitle and setMessage;
        // null values end up as empty text views.
        if (linkedDialog) {

            LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The root is null because the dialog supplies the parent when setView attaches it.
            View v = li.inflate(R.layout.item_linked_dialog, null);

            TextView tvMesage = (TextView) v.findViewById(R.id.tv_my_dialog_message);
            tvMesage.setText(message);
            TextView tvTitle = (TextView) v.findViewById(R.id.tv_my_dialog_tittle);
            tvTitle.setText(title);

            mAlertDialog.setView(v);
        }

        // если есть текст на кнопке "Негативной"
        if (negativeText != null) {// добавляем кнопку
            // присваиваем текст на кнопке и слушатель
            mAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, (dialog, which) -> dialog.dismiss());
        }


        // отображаем диалоговое окно
        mAlertDialog.show();
    }
}
