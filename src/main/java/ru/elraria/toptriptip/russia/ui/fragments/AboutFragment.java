/*
 * Shows the app's about screen: it inflates a layout, fills its texts from guide strings looked up
 * by key through App, and wires click handlers. A block of partner links is shown and wired only
 * when the app_name resource equals one fixed name, and each link opens a web address through an
 * ACTION_VIEW intent. A feedback button builds a mailto URI with device details and opens a mail
 * app chooser, falling back to a toast.
 */
package ru.elraria.toptriptip.russia.ui.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ru.elraria.toptriptip.russia.App;
import ru.elraria.toptriptip.russia.R;
import ru.elraria.toptriptip.russia.ui.activities.MainActivity;
import ru.elraria.toptriptip.russia.ui.fragments.base.BaseFragment;
import ru.elraria.toptriptip.russia.ui.fragments.base.HamburgerMenuDelegate;

/**
 * Информация о приложении
 */
public class AboutFragment extends BaseFragment {
    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.fragment_about, container, false);
        new HamburgerMenuDelegate(root, getActivity()).init();
        // The cast requires the host to be MainActivity; it marks the about entry as the active
        // menu item.
        if (getActivity() != null) {
            ((MainActivity)getActivity()).setActiveMenuItem(R.id.menu_about);
        }
        ImageView tvMirLogo;
        tvMirLogo = root.findViewById(R.id.tvMirLogo);
        String title = App.getApp().getGuideString("aboutapp_about_title");
        ((TextView)root.findViewById(R.id.title)).setText(title);
        ((TextView)root.findViewById(R.id.about_text_tittle)).setText(App.getApp().getGuideString("aboutapp_top_title"));
        ((TextView)root.findViewById(R.id.about_text)).setText(App.getApp().getGuideString("aboutapp_text"));
        // An exact, case-sensitive match on the app_name resource decides whether the partner
        // block is shown; otherwise it keeps the visibility set in the layout.
        if (getActivity().getString(R.string.app_name).equals("TopTripTip")) {
            root.findViewById(R.id.top_trip_about_layout).setVisibility(View.VISIBLE);
            ((TextView)root.findViewById(R.id.company_product)).setText(App.getApp().getGuideString("aboutapp_product_company"));
            ((TextView)root.findViewById(R.id.info_parthners)).setText(App.getApp().getGuideString("aboutapp_partnership"));
            root.findViewById(R.id.elraria).setOnClickListener(v-> {
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://developer.example")));
            });
            root.findViewById(R.id.mincult).setOnClickListener(v-> {
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://mkrf.ru")));
            });
            root.findViewById(R.id.rostur).setOnClickListener(v-> {
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://russiatourism.ru/")));
            });
            root.findViewById(R.id.rst).setOnClickListener(v-> {
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.rostourunion.ru/")));
            });
            root.findViewById(R.id.naito).setOnClickListener(v-> {
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://naito-russia.ru/")));
            });
        }
        ((TextView)root.findViewById(R.id.send_feedback)).setText(App.getApp().getGuideString("aboutapp_mail_dev"));
        root.findViewById(R.id.send_feedback).setOnClickListener(v -> {
            // The outer catch prints and swallows any other RuntimeException from building or
            // sending the intent, so a failed tap does not crash the screen.
            try {
                // The body lists device brand, model and Android SDK level so the message
                // identifies the sender's device.
                String test = "Устройство: " + Build.BRAND + " Модель " + Build.MODEL + " Версия андроид: " + Build.VERSION.SDK_INT;

                String[] to = {"feedback@developer.example"};
                // The address list is joined with commas, then subject and body are appended as
                // query parameters; both pass through Uri.encode so spaces and Cyrillic text
                // become percent escapes.
                Uri uri = Uri.parse(Uri.parse("mailto:" + TextUtils.join(",", to)) + "?subject=" + Uri.encode("Отзыв по приложению " + getActivity().getString(R.string.app_name)) + "&body=" + Uri.encode(test));
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(uri);
                try {
                    // A chooser is shown on each tap; if starting it throws
                    // ActivityNotFoundException, a short toast is shown instead.
                    getActivity().startActivity(Intent.createChooser(emailIntent, getActivity().getString(R.string.send_email_chooser_title)));
                } catch (ActivityNotFoundException e) {
                    // cannot send email for some reason
                    Toast toast = Toast.makeText(getActivity(), R.string.send_email_err_no_client, Toast.LENGTH_SHORT);
                    toast.show();
                }

            } catch (RuntimeException e) {
                e.printStackTrace();
            }

        });
        return root;
    }
}
