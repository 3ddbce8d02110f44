/*
 * Builds a two-state toggle widget that shows a left and a right icon, and a click anywhere on the
 * view flips its state. Each flip recolours the icons so the active side is green. It then sends
 * every valid enabled destination its top value when on or its bottom value when off.
 */
package lt.jallebex.karolis.totemandroid.totemwidgets;

import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import lt.jallebex.karolis.totemandroid.R;
import lt.jallebex.karolis.totemandroid.TotemSetting;

public class TotemWidgetToggle extends TotemWidget {
    private static final String TAG = "TotemWidgetToggle";

    private static final String defLeftIcon = "ic_baseline_toggle_off_24";
    private static final String defRightIcon = "ic_baseline_toggle_on_24";

    /**
     * Transient, so the state is not kept when the widget is serialised; it starts false, and the
     * first click turns it on.
     */
    private transient boolean checked = false;

    public TotemWidgetToggle(TotemWidget w){
        super(w);
    }

    public TotemWidgetToggle() {
        this(null);
        setWidgetConfig( 8,  6, R.drawable.switch_widget,
                new TotemSetting[]{
                        new TotemSetting("Left icon", defLeftIcon, TotemSetting.Type.TYPE_ICON),
                        new TotemSetting("Right icon", defRightIcon, TotemSetting.Type.TYPE_ICON)
                }
        );
    }

    public void onCheckedChanged(boolean isChecked){
        for (TotemDestination d: getDestinations().getAll()) {
            if (!d.isValid() || !d.isEnabled())
                continue;

            // On sends the top value and off sends the bottom value, both as strings, and pressed
            // is always false.
            String value = isChecked ?
                    String.valueOf(d.getTopValue()) : String.valueOf(d.getBotValue());
            listener.onSignalSent(d.getDestinationTopic(), value, false);
        }
    }

    @Override
    public View getWidgetView(ViewGroup parent, ContextThemeWrapper context) {
        grabInflater(parent);
        View view = inflater.inflate(R.layout.layout_widget_toggle, parent, false);

        TextView textView = view.findViewById(R.id.text_label);
        ImageView imageViewFirst = view.findViewById(R.id.button_first);
        ImageView imageViewSecond = view.findViewById(R.id.button_second);

        String leftIcon = settings.getString("Left icon");
        String rightIcon = settings.getString("Right icon");

        // A text value, which the button widget's Icon setting uses to mean no icon, falls back to
        // the default toggle icons here.
        if(leftIcon.equals("text"))
            leftIcon = defLeftIcon;
        if(rightIcon.equals("text"))
            rightIcon = defRightIcon;

        // Icon names are looked up as drawable resources in the app package; getIdentifier returns
        // 0 when no drawable has that name.
        int leftIconResource = context.getResources().getIdentifier(leftIcon, "drawable", context.getPackageName());
        int rightIconResource = context.getResources().getIdentifier(rightIcon, "drawable", context.getPackageName());
        imageViewFirst.setImageResource(leftIconResource);
        imageViewSecond.setImageResource(rightIconResource);

        textView.setText(getName());

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checked = !checked;
                // After the flip, off colours the left icon green and the right one gray, and on
                // does the reverse.
                int leftColor = !checked ? R.color.totemGreen : R.color.totemGray;
                int rightColor = !checked ? R.color.totemGray : R.color.totemGreen;
                imageViewFirst.setColorFilter(ContextCompat.getColor(imageViewFirst.getContext(), leftColor));
                imageViewSecond.setColorFilter(ContextCompat.getColor(imageViewSecond.getContext(), rightColor));
                onCheckedChanged(checked);
            }
        });

        return view;
    }
}
