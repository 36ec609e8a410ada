/*
 * Switches which direct children of a ViewGroup are shown, using each child's tag as a
 * comma-separated list of state names. The single lazily created instance holds no state, so every
 * call works only from the ViewGroup passed in. switchToState and showStateIfAny first hide every
 * tagged child, then show those whose tag list holds a requested name; untagged children and
 * nested views are never touched.
 */
package eu.ralsaren.pantheonra.util.statemachine;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;

public class TagStateMachine
{

    private static TagStateMachine _instance = null;

    public static TagStateMachine getInstance()
    {
        if(_instance == null)
        {
            _instance = new TagStateMachine();
        }
        return _instance;
    }

    private TagStateMachine(){}

    public void show(ViewGroup vg, String... tagIds) {
        if(vg == null) return;

        for (String tagId : tagIds) {
            setVisibility(true, vg, tagId);
        }
    }

    public void hide(ViewGroup vg, String... tagIds) {
        if(vg == null) return;

        for (String tagId : tagIds) {
            setVisibility(false, vg, tagId);
        }
    }

    /**
     * Unlike the other public methods this has no null check, so vg must be non-null; any non-null
     * tag counts here, not only a String.
     */
    public void hideAll(ViewGroup vg){

        for (int i = 0; i < vg.getChildCount(); i++) {
            View v = vg.getChildAt(i);

            if(v.getTag() != null) {
                v.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Example: with children tagged "list,empty" and "loading" and tagId "empty", the first ends
     * VISIBLE and the second GONE.
     */
    public void switchToState(ViewGroup vg, String tagId){
        if(vg == null) return;

        hideAll(vg);
        show(vg, tagId);
    }

    public void showStateIfAny(ViewGroup vg, String... tagId){
        if(vg == null) return;

        hideAll(vg);
        show(vg, tagId);
    }

    private void setVisibility(boolean setVisible, ViewGroup vg, String tagId) {

        for (int i = 0; i < vg.getChildCount(); i++) {
            View v = vg.getChildAt(i);
            // Tags must be Strings, since the cast throws otherwise; names match whole, so "emp"
            // does not match "empty".
            String currTags = (String)v.getTag();

            if(currTags != null && getTags(currTags).contains(tagId)) {
                if(setVisible) v.setVisibility(View.VISIBLE);
                else           v.setVisibility(View.GONE);
            }
        }
    }

    private void setVisibility(ViewGroup vg, String... tagIds) {

        for (int i = 0; i < vg.getChildCount(); i++) {
            View v = vg.getChildAt(i);
            String currTagsStr = (String)v.getTag();
            ArrayList<String> currTags = getTags(currTagsStr);
            boolean containsAnyTag = false;
            for (String tagId : tagIds) {
                if(currTags.contains(tagId))
                    containsAnyTag = true;
            }

            if(containsAnyTag) {
                v.setVisibility(View.VISIBLE);
            }
            else {
                v.setVisibility(View.GONE);
            }
        }
    }

    private ArrayList<String> getTags(String tagsString){
        if(tagsString == null){
            return new ArrayList<>();
        }
        // Splitting does not trim, so "a, b" yields " b", which does not match "b".
        String[] tags = tagsString.split(",");
        return new ArrayList<>(Arrays.asList(tags));
    }
}
