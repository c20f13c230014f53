/*
 * Caches report reasons fetched by refresh() and builds the item arrays for report and block
 * dialogs. getReports lists the report names and adds a block entry only when a user is logged in
 * and the target customer is someone else. getReport turns a chosen index back into a Report.
 */
package com.gartavio.core.repository;

import android.content.Context;

import com.gartavio.core.backend.ApiClient;
import com.gartavio.core.backend.callback.ApiCallback;
import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.core.models.Report;
import com.gartavio.core.models.usersModel.Login;
import com.gartavio.lovely.R;

import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

public class ReportRepository {
    private List<Report> reports;
    private static ReportRepository instance;
    public static synchronized ReportRepository getInstance() {
        if (instance == null) {
            instance = new ReportRepository();
        }
        return instance;
    }

    private ReportRepository() {
        reports = new ArrayList<>();
    }

    public void refresh() {
        ApiClient client = ApiClient.instance();
        client.getCustomerReport(new ApiCallback<List<Report>>() {
            @Override
            public void Success(List<Report> reports, Response response) {
                // Writes through the static instance; this matches this object because the
                // constructor is private and getInstance is the only creator shown.
                ReportRepository.instance.reports = reports;
            }
        });
    }

    public CharSequence[] getReports(Context context, String customerId) {
        List<CharSequence> temp = new ArrayList<>();
        for (Report report : reports) {
            temp.add(report.getName());
        }
        // The block entry always comes last. For example, with 3 reports and another customer the
        // dialog has 4 items, and index 3 is the block entry. A user viewing their own ID gets no
        // block item.
        if (ConfigHelper.isLogin()) {
            Login login =  ConfigHelper.getLogin(context);
            if (!login.customer_id.equals(customerId)) {
                temp.add(context.getString(R.string.dialog_block));
            }
        }

        return temp.toArray(new CharSequence[temp.size()]);
    }

    // An index equal to the report count is the appended block entry, not a report
    public Report getReport(int index) {
        return reports.size() == index ? null : reports.get(index);
    }

    /**
     * Same login and customer rule as getReports, without report names. The result is an empty
     * array when logged out or when viewing oneself.
     */
    public CharSequence[] getBlocks(Context context, String customerId) {
        List<CharSequence> temp = new ArrayList<>();
        if (ConfigHelper.isLogin()) {
            Login login =  ConfigHelper.getLogin(context);
            if (!login.customer_id.equals(customerId)) {
                temp.add(context.getString(R.string.dialog_block));
            }
        }

        return temp.toArray(new CharSequence[temp.size()]);
    }
}
