/*
 * Shows a single-choice list dialog built from the arguments given to newInstance and reports the
 * picked index to a registered listener. Callers create it with newInstance, call register, then
 * show it. onCreateDialog reads the arguments and stores the id in the static ID, which the click
 * handler passes back with the chosen position before dismissing the dialog.
 */
package com.pelsavio.parentalcontrol.UI;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ChooseTimeDialogFragment extends DialogFragment {
    /**
     * Static, so all instances share it; the last dialog to run onCreateDialog sets the id every
     * click reports.
     */
    public static int ID = 0;

    public interface ChooseTimeDialogFragmentListener {
        void onFinishDialog(int ID, int selectedPos);
    }

    private ChooseTimeDialogFragmentListener mMyListener;

    public void register(ChooseTimeDialogFragmentListener listener) {
        mMyListener = listener;
    }

    public ChooseTimeDialogFragment() {
    }

    /**
     * In a single-choice list, whichButton is the index of the tapped item; register must have
     * been called first, because onClick calls the listener directly.
     */
    public DialogInterface.OnClickListener listner = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            mMyListener.onFinishDialog(ID, whichButton);
            dialog.dismiss();
        }
    };

    public static ChooseTimeDialogFragment newInstance(int id, int icon_id, String title, int arraylist,
            int position) {
        ChooseTimeDialogFragment f = new ChooseTimeDialogFragment();

        Bundle args = new Bundle();
        args.putInt("ID", id);
        args.putInt("icon_id", icon_id);
        args.putString("title", title);
        args.putInt("arrayList", arraylist);
        args.putInt("whichButton", position);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        ID = getArguments().getInt("ID");
        int icon_id = getArguments().getInt("icon_id");
        String title = getArguments().getString("title");
        int array_list = getArguments().getInt("arrayList");
        // Index of the item shown as already selected when the dialog opens.
        int pos = getArguments().getInt("whichButton");

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setIcon(icon_id)
                .setTitle(title)
                .setSingleChoiceItems(array_list, pos, listner)
                .create();

        return dialog;
    }
}
