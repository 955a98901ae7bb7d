/*
 * Shows the general_info layout as this fragment's view, inflated against the container for layout
 * parameters but left for the fragment host to attach.
 */
package com.normelin.apps.brainwavetherapy;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class GeneralInfoFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.general_info, container, false);
    }
}
