package com.fenrovex.cusa.meapmobile.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.fenrovex.cusa.meapmobile.android.R;

/**
 * This is a utility fragment that will display two buttons: okay and cancel.  Each button will then
 * notify the parent activity via an OkayCancelListener.
 *
 */
public class OkayCancelFragment extends Fragment {

    public Button printButton;
    public Button cancelButton;
    public OkayCancelListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The object returned by getActivity() must implement OkayCancelListener, or this cast throws
        // ClassCastException when the view is created.
        listener = (OkayCancelListener)getActivity();
        View view = inflater.inflate(R.layout.fragment_cancel_print, container, false);
        printButton = view.findViewById(R.id.print_button);
        cancelButton = view.findViewById(R.id.cancel_button);

        // The listener is assigned above, before either button can be clicked. Print maps to
        // onPrint and cancel to onCancel.
        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPrint();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancel();
            }
        });

        return view;
    }

    /**
     * This interface is used to notify the implementing class which button was pressed (either
     * ok or cancel)
     */
    public interface OkayCancelListener {
        public void onCancel();
        public void onPrint();
    }
}
