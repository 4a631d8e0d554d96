/*
 * Builds an option screen of eight spinners whose positions are loaded from AppSettings in
 * onCreateView, and turns them back into a map of string ordinals in collectOptions. Every
 * position change except one disabled-camera case goes through setSpinnerSelectionWithFallback,
 * which only accepts positions inside the adapter's range. setCamera can be called before or after
 * the view exists: it records its arguments in fields, and onCreateView replays them after the
 * saved camera position has been applied, so the call wins over the stored setting. resetDefaults
 * and collectOptions skip any spinner not yet found, and collectOptions then reports a fixed
 * per-option default.
 */
package org.norrilio.android.assetui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import org.norrilio.android.AppSettings;
import org.norrilio.android.R;

/**
 * Holds the option spinners. Each spinner's position is loaded from AppSettings when the view is
 * built, and collectOptions reports it back as a string ordinal.
 */
public class ConfigOptionsFragment extends Fragment {
    /**
     * Spinner fields stay null until onCreateView finds them, so each method that touches them
     * checks for null first.
     */
    Spinner helpdeskSpinner = null;
    Spinner thumbnailsWithAccountSpinner = null;
    Spinner thumbnailsWithAssetSpinner = null;
    Spinner imagesWhenClickedSpinner = null;
    Spinner localiseCostsSpinner = null;
    Spinner warnWhenRepairingSpinner = null;
    Spinner cameraSpinner = null;
    Spinner imageSizeSpinner = null;
    View rootView = null;
    /**
     * Last arguments given to setCamera, kept so onCreateView can reapply them; both stay null
     * until setCamera has run.
     */
    Boolean cameraEnabled = null;
    Integer cameraSelection = null;

    /**
     * Applies selection if it is a valid adapter position, else fallback if that is valid, else
     * leaves the spinner unchanged; with three items, selection 5 and fallback 0 selects item 0,
     * while selection -1 and fallback 7 changes nothing.
     */
    private void setSpinnerSelectionWithFallback(Spinner spinner, int selection, int fallback) {
        if (spinner == null) {
            return;
        }
        if (selection >= 0 && selection < spinner.getAdapter().getCount()) {
            spinner.setSelection(selection);
        } else if (fallback >= 0 && fallback < spinner.getAdapter().getCount()) {
            spinner.setSelection(fallback);
        }
    }

    private void setSpinnerSelection(Spinner spinner, int selection) {
        setSpinnerSelectionWithFallback(spinner, selection, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.config_options, container, false);
        AppSettings registry = AppSettings.getInstance(getActivity());

        thumbnailsWithAccountSpinner = (Spinner) rootView.findViewById(R.id.option_thumbnails_with_account);
        setSpinnerSelection(thumbnailsWithAccountSpinner, registry.getThumbnailsWithAccount());

        thumbnailsWithAssetSpinner = (Spinner) rootView.findViewById(R.id.option_thumbnails_with_asset);
        setSpinnerSelection(thumbnailsWithAssetSpinner, registry.getThumbnailsWithAsset());

        imagesWhenClickedSpinner = (Spinner) rootView.findViewById(R.id.option_images_when_clicked);
        setSpinnerSelection(imagesWhenClickedSpinner, registry.getImagesWhenClicked());

        localiseCostsSpinner = (Spinner) rootView.findViewById(R.id.option_localise_costs);
        setSpinnerSelection(localiseCostsSpinner, registry.getLocaliseCosts());

        warnWhenRepairingSpinner = (Spinner) rootView.findViewById(R.id.option_warn_when_repairing);
        setSpinnerSelection(warnWhenRepairingSpinner, registry.getWarnWhenRepairing());

        cameraSpinner = (Spinner) rootView.findViewById(R.id.option_camera);
        // Same effect as setSpinnerSelection, since the fallback here is also 0.
        setSpinnerSelectionWithFallback(cameraSpinner, registry.getCameraState(), 0);

        imageSizeSpinner = (Spinner) rootView.findViewById(R.id.option_image_size);
        setSpinnerSelection(imageSizeSpinner, registry.getImageSize());

        helpdeskSpinner = (Spinner) rootView.findViewById(R.id.option_helpdesk);
        setSpinnerSelection(helpdeskSpinner, registry.getHelpdeskOption());

        // Runs after the camera spinner's saved position is set, so a deferred setCamera call
        // overrides it and can disable the spinner.
        if (cameraEnabled != null && cameraSelection != null) {
            setCamera(cameraEnabled, cameraSelection);
        }

        return rootView;
    }

    /**
     * Returns a Map of preference names to String-encoded integer ordinals.
     */
    public Map<String,String> collectOptions() {
        // Keys match the spinner preference names; a spinner not yet found reports a fixed default
        // instead: 1 for warn when repairing, 2 for image size and 0 otherwise, the same values
        // resetDefaults uses except for the camera.
        Map<String,String> flags = new HashMap<String,String>();

        flags.put("option_thumbnails_with_account",
                Integer.toString(thumbnailsWithAccountSpinner != null ? thumbnailsWithAccountSpinner.getSelectedItemPosition() : 0));

        flags.put("option_thumbnails_with_asset",
                Integer.toString(thumbnailsWithAssetSpinner != null ? thumbnailsWithAssetSpinner.getSelectedItemPosition() : 0));

        flags.put("option_images_when_clicked",
                Integer.toString(imagesWhenClickedSpinner != null ? imagesWhenClickedSpinner.getSelectedItemPosition() : 0));

        flags.put("option_localise_costs",
                Integer.toString(localiseCostsSpinner != null ? localiseCostsSpinner.getSelectedItemPosition() : 0));

        flags.put("option_warn_when_repairing",
                Integer.toString(warnWhenRepairingSpinner != null ? warnWhenRepairingSpinner.getSelectedItemPosition() : 1));

        flags.put("option_camera",
                Integer.toString(cameraSpinner != null ? cameraSpinner.getSelectedItemPosition() : 0));

        flags.put("option_image_size",
                Integer.toString(imageSizeSpinner != null ? imageSizeSpinner.getSelectedItemPosition() : 2));

        flags.put("option_helpdesk",
                Integer.toString(helpdeskSpinner != null ? helpdeskSpinner.getSelectedItemPosition() : 0));

        return flags;
    }

    /**
     * Only changes what the spinners show; the new values are reported when collectOptions is next
     * called, and before onCreateView the null spinners make this a no-op.
     */
    public void resetDefaults() {
        AppSettings registry = AppSettings.getInstance(getActivity());

        setSpinnerSelection(thumbnailsWithAccountSpinner, 0);
        setSpinnerSelection(thumbnailsWithAssetSpinner, 0);
        setSpinnerSelection(imagesWhenClickedSpinner, 0);
        setSpinnerSelection(localiseCostsSpinner, 0);
        setSpinnerSelection(warnWhenRepairingSpinner, 1);
        // The camera default comes from AppSettings rather than a constant; an out-of-range value
        // falls back to position 0.
        setSpinnerSelection(cameraSpinner, registry.getDefaultCameraState());
        setSpinnerSelection(imageSizeSpinner, 2);
        setSpinnerSelection(helpdeskSpinner, 0);
    }

    /**
     * Enable or disable the camera spinner.
     * When disabled the selection resets to 0; when enabled an out-of-range position is ignored.
     */
    public void setCamera(boolean enabled, int itemPosition) {
        // Stored before the null check so the request survives until the view is built.
        cameraEnabled = enabled;
        cameraSelection = itemPosition;

        // If spinner is not yet available, defer until onCreateView()
        if (cameraSpinner == null) {
            return;
        }

        if (!enabled) {
            // Disabling sets position 0 directly, without the range check the helper applies.
            cameraSpinner.setEnabled(false);
            cameraSpinner.setSelection(0);
        } else {
            cameraSpinner.setEnabled(true);
            if (itemPosition < 0 || itemPosition >= cameraSpinner.getAdapter().getCount()) {
                // keep current selection (don't change)
            } else {
                cameraSpinner.setSelection(itemPosition);
            }
        }
    }
}
