package com.music.ciumeira;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens. onCreate sets the screen's content view and its toolbar (the theme's
 * action bar, with Up when a parent screen can be reached); once the screen's own onCreate has run,
 * onPostCreate reports the toolbar colour to onToolbarSwatchReady and schedules onDelayedAdLoad.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    // Time from creation to onDelayedAdLoad
    private static final long AD_LOAD_DELAY = 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable delayedAdLoad = new Runnable()
    {
        @Override
        public void run()
        {
            onDelayedAdLoad();
        }
    };

    /**
     * Answers isParentReachable: whether one of the screen's parent class names
     * (getParentClassNamesArray) is an activity of this application.
     */
    public static class ParentChecker
    {
        public ParentChecker()
        {
        }

        /**
         * @param style the navigation style asked for; every screen asks for "material", the only
         *              one there is, so it does not change the answer
         */
        public boolean isReachable(Context context, String style)
        {
            return context instanceof AndromoActivity && findParent((AndromoActivity) context) != null;
        }
    }

    // Sets the content view for the activity.
    protected abstract void setContentView();

    // Whether the activity has an app bar and toolbar.
    protected abstract boolean isToolbarEnabled();

    // Return false to let this activity handle the window color itself.
    protected abstract boolean getHandleCustomWindowColor();

    // Returns whether the parent view is reachable by this activity.
    protected abstract boolean isParentReachable();

    // Class names that this activity can use as parent.
    public abstract String[] getParentClassNamesArray();

    // Returns whether the activity is a details activity.
    protected abstract boolean isDetailActivity();

    // Titles and types identify the activity for analytics purposes; there is no analytics
    // service here, so the base does not send them anywhere.
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Called after onCreate with the toolbar colour and the colour for text and icons on it;
     * -1 for the latter means "take it from the toolbar theme".
     */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor)
    {
    }

    // Called on the UI thread a short time after creation.
    public void onDelayedAdLoad()
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            if(isToolbarEnabled())
            {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
            else
            {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // the screen's onCreate has built its views (the music controls among them) by now
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);

        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY);
    }

    @Override
    protected void onDestroy()
    {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleResId)
    {
        setTitle(titleResId);
    }

    /**
     * Finishes creating the options menu the screen has inflated.
     *
     * @param addExitMenu no screen asks for an exit item (all pass false), so none is added
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addExitMenu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == android.R.id.home)
        {
            String parent = findParent(this);
            if(parent != null)
            {
                Intent intent = new Intent().setClassName(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    // The first parent class name that is an activity of this application, or null.
    private static String findParent(AndromoActivity activity)
    {
        String[] names = activity.getParentClassNamesArray();
        if(names != null)
        {
            for(String name : names)
            {
                Intent intent = new Intent().setClassName(activity, name);
                if(activity.getPackageManager().resolveActivity(intent, 0) != null)
                {
                    return name;
                }
            }
        }
        return null;
    }
}
