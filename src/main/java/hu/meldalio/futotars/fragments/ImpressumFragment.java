/*
 * Shows the impressum page by inserting the stored impressum text into an HTML asset template and
 * loading it into a WebView. A privacy button opens PdfViewerActivity with the privacy URL. The
 * text is read through the session DAO, inside an openDatabase and closeDatabase pair around the
 * lookup.
 */
package hu.meldalio.futotars.fragments;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.activities.BaseActivity;
import hu.meldalio.futotars.activities.PdfViewerActivity;
import hu.meldalio.futotars.collection.DataManager;
import hu.meldalio.futotars.util.AppLogger;
import hu.meldalio.futotarsbackend.model.ClientProperty;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ImpressumFragment extends Fragment
{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.content_impressum, container, false);

        WebView impressum = (WebView) view.findViewById(R.id.impressum);

        view.findViewById(R.id.privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle data = new Bundle();
                // The viewer receives the privacy URL under PdfViewerActivity.EXTRA_URL.
                data.putString(PdfViewerActivity.EXTRA_URL, getString(R.string.privacy_url));

                ((BaseActivity)getActivity()).openScreen(PdfViewerActivity.class, data);
            }
        });

        // Paired with closeDatabase below; the property lookup happens between them.
        SQLiteDatabase db = DataManager.getInstance().openDatabase();
        ClientProperty impressumText = DataManager.getInstance().getSessionDao().findByKey(db, "impressum");
        // If the property or the template is missing, the WebView stays blank.
        if (impressumText != null) {
            String template = readAssetText(getContext(), "impressum_template.html");
            if (template != null) {
                // Replaces every #CONTENT# marker, inserting the stored value into the markup
                // as-is.
                String html = template.replace("#CONTENT#", impressumText.getPropValue());
                // The charset is given in the MIME type, and a null encoding means the data is not
                // base64.
                impressum.loadData(html, "text/html; charset=UTF-8", null);
            }
        }
        DataManager.getInstance().closeDatabase();

        return view;

    }

    /**
     * Returns the whole asset as one string, or null after logging an IOException. readLine strips
     * line terminators and none are added back, so "a\nb" becomes "ab".
     */
    public static String readAssetText(Context context, String path) {

        InputStream fis = null;
        try {
            fis = context.getAssets().open(path);
            InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        }
        catch (IOException e) {
            AppLogger.logException(e);
            return null;
        }
        finally {
            // Only the underlying stream is closed; the reader wrappers are left to be collected.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
