/*
 * Shows every known country in a vertical list, sorted with CountryComparator, with dividers from
 * XItemDecoration; the toolbar's navigation button closes the screen.
 */
package com.solredex.phone.call;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solredex.phone.AppManager;
import com.solredex.phone.R;
import com.solredex.phone.activities.LinphoneGenericActivity;
import com.solredex.phone.call.adapter.A2ZTariffAdapter;
import com.solredex.phone.model.CountryComparator;
import com.solredex.phone.model.CountryInfo;
import com.solredex.phone.view.widgets.XItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A-Z list of the countries; a tap opens that country's tariffs (CountryTariffActivity).
 */
public class A2ZTariffActivity extends LinphoneGenericActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_act_a2z_tariff);

        Toolbar toolbar = findViewById(R.id.call_act_a2z_tariff_toolbar);
        setSupportActionBar(toolbar);
        // The navigation arrow just finishes this screen, returning to the one below.
        toolbar.setNavigationOnClickListener(v -> finish());

        // A copy is sorted, so the list AppManager holds keeps its own order.
        List<CountryInfo> countries = new ArrayList<>(AppManager.getInstance().getCountryInfoList());
        Collections.sort(countries, new CountryComparator());

        A2ZTariffAdapter adapter = new A2ZTariffAdapter(this);
        RecyclerView countryList = findViewById(R.id.call_act_a2z_tariff_rv);
        countryList.setLayoutManager(new LinearLayoutManager(this));
        countryList.addItemDecoration(new XItemDecoration(this));
        countryList.setAdapter(adapter);
        // Items are handed over after the adapter is attached to the list, with an empty string as
        // the second argument.
        adapter.updateItems(countries, "");
    }
}
