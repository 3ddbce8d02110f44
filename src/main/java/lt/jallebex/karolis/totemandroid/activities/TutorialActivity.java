/*
 * Runs a full-screen onboarding pager in which each entry of pagesResource becomes one ViewPager2
 * page, with a row of dot indicators and Next/Skip buttons. The page adapter creates a welcome
 * fragment, a finish fragment, or a generic fragment that just inflates the given layout. The
 * page-change callback redraws the dots, and on the last page it turns Next into Finish and hides
 * Skip. The welcome and finish pages both read and write the same "showTutorial2" flag in the
 * "preferences" shared preferences, which defaults to true.
 */
package lt.jallebex.karolis.totemandroid.activities;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import lt.jallebex.karolis.totemandroid.R;

public class TutorialActivity extends FragmentActivity {
    private final String TAG = "SettingsActivity";
    private ViewPager2 viewPager;
    private LinearLayout dotsLayout;
    private Button button_next;
    private Button button_skip;

    /**
     * The array order is the page order, and its length sets the dot count and the last-page test.
     * The welcome and finish layouts are matched by value in createFragment, and any other layout
     * gets the generic page.
     */
    int[] pagesResource = {
            R.layout.activity_tutorial_welcome,
            R.layout.activity_tutorial_connect_new,
            R.layout.activity_tutorial_controlling,
            R.layout.activity_tutorial_adjusting,

            R.layout.activity_tutorial_model_list,
            R.layout.activity_tutorial_model_list_edit,
            R.layout.activity_tutorial_edit,

            R.layout.activity_tutorial_add_widget,
            R.layout.activity_tutorial_manage_widget,
            R.layout.activity_tutorial_add_action,
            R.layout.activity_topic_edit,
            R.layout.activity_tutorial_finish
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hides the status bar while keeping the layout stable as system bars show or hide.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        setContentView(R.layout.activity_tutorial);

        viewPager = findViewById(R.id.view_pager);
        dotsLayout = findViewById(R.id.layoutDots);
        button_next = findViewById(R.id.button_next);
        button_skip = findViewById(R.id.button_skip);


        // Draws the dots for page 0 before the pager is attached. After that, onPageSelected
        // redraws them.
        addBottomDots(0);
        changeStatusBarColor();

        TutorialPageAdapter tutorialPageAdapter = new TutorialPageAdapter(this, pagesResource);
        viewPager.setAdapter(tutorialPageAdapter);
        viewPager.registerOnPageChangeCallback(viewPagerPageChangeListener);


        button_skip.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        button_next.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Example: with 12 pages, pressing Next on page 11 gives 12, which reaches the
                // length and finishes the activity.
                int current = getItem() + 1;
                if (current >= pagesResource.length)
                    finish();
                viewPager.setCurrentItem(current);
            }
        });
    }

    /**
     * Rebuilds every dot on each call rather than recolouring existing ones. Only currentPage gets
     * the active colour, and an out-of-range index leaves all dots inactive.
     */
    private void addBottomDots (int currentPage) {
        TextView[] dots = new TextView[pagesResource.length];

        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            // The flag-taking fromHtml overload exists from API 24 (N), so older devices use the
            // single-argument form.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                dots[i].setText(Html.fromHtml("&#8226;", Html.FROM_HTML_MODE_LEGACY));
            } else {
                dots[i].setText(Html.fromHtml("&#8226;"));
            }
            dots[i].setTextSize(35);
            dots[i].setTextColor(ResourcesCompat.getColor(getResources(), R.color.dot_inactiveColor, null));

            dotsLayout.addView(dots[i]);
        }

        if (dots.length > currentPage) {
            dots[currentPage].setTextColor(ResourcesCompat.getColor(getResources(), R.color.dot_activeColor, null));
        }
    }

    private int getItem() {
        return viewPager.getCurrentItem();
    }


    ViewPager2.OnPageChangeCallback viewPagerPageChangeListener = new ViewPager2.OnPageChangeCallback() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {


            addBottomDots(position);

            // Example: with 12 pages, position 11 is the last, so Next reads Finish and Skip is
            // hidden.
            if(position == pagesResource.length - 1) {
                button_next.setText(getString(R.string.finish));
                button_skip.setVisibility(View.GONE);
            } else {
                button_next.setText(getString(R.string.next));
                button_skip.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            super.onPageScrollStateChanged(state);
        }
    };


    private void changeStatusBarColor() {
        Window window = getWindow();
        // setStatusBarColor only takes effect when the window draws its system bar backgrounds, so
        // this flag is added first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        window.setStatusBarColor(Color.TRANSPARENT);


    }

    /**
     * The closing page: one button opens a web page through any app that handles ACTION_VIEW, and
     * a checkbox controls whether the tutorial is shown on start.
     */
    public static class TutorialView_finish extends Fragment {
        Button weblink;
        CheckBox showNextTimeCheckBox;
        TutorialActivity mParent;

        // The fragment manager recreates the page through this constructor after a rotation.
        public TutorialView_finish(){

        }

        public TutorialView_finish(@NonNull TutorialActivity owner) {
            mParent = owner;
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.activity_tutorial_finish, container, false);

            weblink = view.findViewById(R.id.webpagebutton);
            weblink.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent myIntentt = new Intent(Intent.ACTION_VIEW);
                    myIntentt.setData(Uri.parse("http://www.totemmaker.net"));
                    startActivity(myIntentt);
                }
            });

            showNextTimeCheckBox = view.findViewById(R.id.showNextTimeButton);

            // The checkbox is set before its listener is attached, so restoring the stored state
            // does not write it back.
            showNextTimeCheckBox.setChecked(getShowOnStart());
            showNextTimeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setShowOnStart(isChecked);
                }
            });
            return view;
        }

        void setShowOnStart(boolean state) {
            // apply() writes in the background. getActivity() must be non-null, so this works only
            // while the fragment is attached.
            getActivity().getSharedPreferences("preferences", MODE_PRIVATE).edit().putBoolean("showTutorial2", state).apply();
        }

        boolean getShowOnStart() {
            // Defaults to true, so the tutorial keeps showing until the user unchecks the box.
            return getActivity().getSharedPreferences("preferences", MODE_PRIVATE).getBoolean("showTutorial2", true);

        }
    }

    /**
     * A generic page that inflates whatever layout id it was given. The id is saved in instance
     * state so a copy recreated through the no-argument constructor can restore it.
     */
    public static class TutorialView_screen extends Fragment {
        private int resource;

        public TutorialView_screen(){

        }

        public TutorialView_screen(int resource) {
            this.resource = resource;
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // After recreation the field holds 0 from the no-argument constructor, so the saved id
            // must be read back before inflating.
            if (savedInstanceState != null) {
                this.resource = savedInstanceState.getInt("resource");
            }
            return inflater.inflate(resource, container, false);
        }

        @Override
        public void onSaveInstanceState(@NonNull Bundle outState) {
            super.onSaveInstanceState(outState);

            outState.putInt("resource", this.resource);
        }
    }

    public static class TutorialView_Welcome extends Fragment {
        View mView;
        CheckBox showNextTimeCheckBox;

        ImageView totemIcon;
        TextView totemName;
        TextView desc;

        Animation rotate;
        Animation appear;

        public TutorialView_Welcome(){

        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            mView = inflater.inflate(R.layout.activity_tutorial_welcome, container, false);

            // Animations are loaded once per view here and started in onStart, so they replay each
            // time the page starts.
            rotate = AnimationUtils.loadAnimation(inflater.getContext(), R.anim.rotate);
            appear = AnimationUtils.loadAnimation(inflater.getContext(), R.anim.appear);

            return mView;

        }

        @Override
        public void onStart() {
            super.onStart();

            totemIcon = mView.findViewById(R.id.totem_icon);
            totemName = mView.findViewById(R.id.brandName);
            desc = mView.findViewById(R.id.introText);

            // If the icon is missing, the checkbox is left unbound and no animation runs.
            if(totemIcon == null) {
                Log.e("TTT", "Failed to find totembutton");
                return;
            }

            showNextTimeCheckBox = mView.findViewById(R.id.showNextTimeButton);

            showNextTimeCheckBox.setChecked(getShowOnStart());
            showNextTimeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setShowOnStart(isChecked);
                }
            });


            totemIcon.startAnimation(rotate);
            // The single appear animation is shared by the name and the description. It begins 800
            // ms after being started and runs for 500 ms, so both appear after the icon has
            // started rotating.
            appear.setStartOffset(800);
            appear.setDuration(500);

            totemName.startAnimation(appear);
            desc.startAnimation(appear);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            totemIcon.clearAnimation();
            totemName.clearAnimation();
        }

        void setShowOnStart(boolean state) {
            getActivity().getSharedPreferences("preferences", MODE_PRIVATE).edit().putBoolean("showTutorial2", state).apply();
        }

        boolean getShowOnStart() {
            return getActivity().getSharedPreferences("preferences", MODE_PRIVATE).getBoolean("showTutorial2", true);

        }
    }

    /**
     * An inner class rather than static, so createFragment can hand the enclosing activity to the
     * finish page.
     */
    class TutorialPageAdapter extends FragmentStateAdapter {
        private int[] pagesList;
        public TutorialPageAdapter(FragmentActivity activity, int[] pagesList) {
            super(activity);
            this.pagesList = pagesList;
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Chooses the fragment type by comparing the layout id at this position, so moving a
            // layout in pagesResource moves its special page with it.
            if(pagesList[position] == R.layout.activity_tutorial_welcome)
                return new TutorialView_Welcome();
            if(pagesList[position] == R.layout.activity_tutorial_finish)
                return new TutorialView_finish(TutorialActivity.this);
            else
                return new TutorialActivity.TutorialView_screen(pagesList[position]);
        }

        @Override
        public int getItemCount() {
            return pagesList.length;
        }
    }
}
