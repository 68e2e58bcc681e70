package com.bridavel.gta5.map;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;

import butterknife.ButterKnife;

/**
 * List fragment whose views are bound by ButterKnife once its view exists.
 */
public class BaseFragment extends ListFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
    }
}
