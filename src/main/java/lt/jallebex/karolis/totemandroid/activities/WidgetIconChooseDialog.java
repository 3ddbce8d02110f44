package lt.jallebex.karolis.totemandroid.activities;

import androidx.fragment.app.FragmentActivity;

import com.maltaisn.icondialog.IconDialog;
import com.maltaisn.icondialog.IconDialogSettings;
import com.maltaisn.icondialog.data.Icon;

import java.util.List;

import lt.jallebex.karolis.totemandroid.TotemSetting;

/**
 * Lets the user pick an icon for a TotemSetting. show remembers the setting and displays an
 * IconDialog, reusing one already attached under the same tag. onSelect, fed with the dialog's
 * result, stores the chosen icon's drawable entry name in that setting and then forgets it.
 * getIconResource turns such a name back into a drawable id, returning 0 when no drawable has that
 * name.
 */
class WidgetIconChooseDialog {
    private static final String ICON_DIALOG_TAG = "icon-dialog";

    private FragmentActivity activity;
    private TotemSetting setting;

    WidgetIconChooseDialog(FragmentActivity activity) {
        this.activity = activity;
    }

    int getIconResource(String resource) {
        return activity.getResources().getIdentifier(resource, "drawable", activity.getPackageName());
    }

    void show(TotemSetting setting) {
        this.setting = setting;
        IconDialog dialog = (IconDialog) activity.getSupportFragmentManager().findFragmentByTag(ICON_DIALOG_TAG);
        if (dialog == null) {
            IconDialogSettings.Builder builder = new IconDialogSettings.Builder();
            builder.setSearchVisibility(IconDialog.SearchVisibility.NEVER);
            IconDialogSettings settings = builder.build();
            dialog = IconDialog.newInstance(settings);
        }
        dialog.show(activity.getSupportFragmentManager(), ICON_DIALOG_TAG);
    }

    void onSelect(List<Icon> icons) {
        Icon icon = icons.get(0);
        if (icon != null && this.setting != null) {
            String resource = activity.getResources().getResourceEntryName(icon.getSrcId());
            this.setting.setValue(resource);
            // Once cleared, a further selection without a new show call is ignored.
            this.setting = null;
        }
    }

}
