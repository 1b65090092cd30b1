/*
 * Shows a category screen with four text buttons and a list. The four buttons share this fragment
 * as their click listener, and the list is given an adapter once the view is inflated.
 * onCreateView wires the views first and then fills the list, because initData needs the list view
 * found by initView.
 */
package com.dorrerel.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melreza.askprice.R;
import com.dorrerel.adapter.EquipmentAdapter;
import com.dorrerel.views.CustomListView;

/**
 * 分类找设备fragment
 *
 */
public class Btn2_F  extends Fragment implements View.OnClickListener{
	//电气、空调、给排水、仪表
	private TextView btnElectrical,btnHVAC,btnJipais,btnInstrument;

	private EquipmentAdapter adapter;
	private CustomListView listView;
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The layout is inflated with no parent, so the container is not used for layout
		// parameters.
		View view=LayoutInflater.from(getActivity()).inflate(R.layout.classifysearch_btn2_f, null);
		initView(view);

		// This must run after initView, since initData calls setAdapter on listView, which
		// initView sets.
		initData();
		return view;
	}


	private void initData() {
		adapter=new EquipmentAdapter(getActivity(), null);
		listView.setAdapter(adapter);
	}

	private void initView(View view) {
		// All four buttons get this fragment as their listener, so every tap goes to onClick
		// below.
		btnElectrical=(TextView) view.findViewById(R.id.btnElectrical);
		btnElectrical.setOnClickListener(this);
		btnHVAC=(TextView) view.findViewById(R.id.btnHVAC);
		btnHVAC.setOnClickListener(this);
		btnJipais=(TextView) view.findViewById(R.id.btnJipaishui);
		btnJipais.setOnClickListener(this);
		btnInstrument=(TextView) view.findViewById(R.id.btnInstrument);
		btnInstrument.setOnClickListener(this);

		listView=(CustomListView) view.findViewById(R.id.listview);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			default:
				break;
		}
	}

}
