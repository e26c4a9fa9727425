/*
 * Builds the "other" settings page, made of four rows: rate opens the store link, about opens a
 * dialog with two links and an OK button, share sends the store link as text, and the privacy row
 * opens a fixed web address. initView binds each row to onClick and builds urlRate from a string
 * resource and the package name. The rate and share rows read urlRate, so initView must run before
 * either can be tapped.
 */
package com.welsalor.screenrecorder.view.setting;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welsalor.screenrecorder.base.AppSettings;
import com.welsalor.screenrecorder.base.BaseFragment;
import com.welsalor.screenrecorder.base.FileShareUtils;

import io.nein.chatrecorder.R;

import java.util.ArrayList;

public class OtherSettingsFragment extends BaseFragment {
    private static final String TAG = "SettingOtherFragment";

    Context context;

    View rootView;
    TextView textView;
    RelativeLayout lnAbout;
    RelativeLayout lnRate;
    RelativeLayout lnShare;
    RelativeLayout lnPrivacyPolicy;

    String urlRate;
    AppSettings appSettings;
    String chu_quyen_value = "";


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Requires a non-null container, since the context used by the dialog and by sharing comes
        // only from it.
        context = container.getContext();
        rootView = inflater.inflate(R.layout.fragment_pager_setting_other, container, false);
        return  rootView;
    }

    @Override
    public void onClick(View view) {
        // Only the four row ids registered in initView are handled; clicks from any other view
        // fall through and do nothing.
        switch (view.getId()){

            case R.id.lnChooseRateSettingOther:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlRate)));
                break;

            case R.id.lnChooseAboutSettingOther:

                // A title-less dialog widened to the full width by editing its window attributes
                // before show().
                final Dialog dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_about_app);
                dialog.getWindow().getAttributes().width = LinearLayout.LayoutParams.MATCH_PARENT;
                // One listener serves all three dialog views: the author and policy texts each
                // open a web address from string resources, the OK button matches no case, and
                // every path ends by dismissing the dialog.
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()){
                            case R.id.tvAuthorValue:
                                String url_author = getString(R.string.website);
                                Intent intent_author = new Intent(Intent.ACTION_VIEW);
                                intent_author.setData(Uri.parse(url_author));
                                startActivity(intent_author);
                                break;
                            case R.id.tvChinhSachBaoMat:
                                String url = getString(R.string.chinh_sach_bao_mat_value);
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(url));
                                startActivity(i);
                                break;
                        }

                        dialog.dismiss();
                    }
                };

                TextView tvAuthorValue = dialog.findViewById(R.id.tvAuthorValue);
                TextView tvChinhSachBaoMat = dialog.findViewById(R.id.tvChinhSachBaoMat);
                Button btnOkDialogAbout = dialog.findViewById(R.id.btnOkDialogAbout);

                tvAuthorValue.setOnClickListener(listener);
                tvChinhSachBaoMat.setOnClickListener(listener);
                btnOkDialogAbout.setOnClickListener(listener);

                dialog.show();
                break;

            case R.id.lnChooseShareSettingOther:
                ArrayList<String> shareItems = new ArrayList<>();
                // The store link is the only item shared, as text.
                shareItems.add(urlRate);

                // The same process-wide StrictMode VM policy reset used before file sharing
                // elsewhere in the app.
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

                FileShareUtils.shareFiles(context, FileShareUtils.SHARE_TEXT, shareItems, false);
                break;

            case R.id.privacyPolicyLayout:
                // This address is written in the code rather than taken from a string resource
                // like the other links.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/privacy-policy")));
                break;
        }
    }

    @Override
    protected void initView() {
        lnRate = rootView.findViewById(R.id.lnChooseRateSettingOther);
        lnAbout = rootView.findViewById(R.id.lnChooseAboutSettingOther);
        lnShare = rootView.findViewById(R.id.lnChooseShareSettingOther);
        lnPrivacyPolicy = rootView.findViewById(R.id.privacyPolicyLayout);

        lnRate.setOnClickListener(this);
        lnAbout.setOnClickListener(this);
        lnShare.setOnClickListener(this);
        lnPrivacyPolicy.setOnClickListener(this);

        // Formats the store string resource with this app's package name as its argument; it needs
        // the context that onCreateView set.
        urlRate = getString(R.string.duong_dan_store, context.getPackageName());

        appSettings = new AppSettings(context);
    }
}
