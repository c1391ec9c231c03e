/*
 * Holds one on/off option with an image id and a text for each state. When a preference name is
 * given, the SharedPreferences entry under it is the stored state. The constructors load it, and
 * the image and text getters reload it into the field, so a value written elsewhere shows on the
 * next read. toggle flips and saves that entry, then tells the state-change listener; centered
 * forwards to a separate center listener.
 */
package evsania.tpg.com.evsania.data;

import android.content.SharedPreferences;

import evsania.tpg.com.evsania.interfaces.OnOptionStateChangeListener;

public class OptionItem {
    private SharedPreferences prefs;
    private String prefName;
    private int imgIdOn;
    private int imgIdOff;
    private CharSequence textOn;
    private CharSequence textOff;
    private boolean state = true;

    public String getPrefName() {
        return prefName;
    }

    public CharSequence getTextOn() {
        return textOn;
    }

    public void setTextOn(CharSequence textOn) {
        this.textOn = textOn;
    }

    public CharSequence getTextOff() {
        return textOff;
    }

    public void setTextOff(CharSequence textOff) {
        this.textOff = textOff;
    }

    private OnOptionStateChangeListener listener;
    public interface OptionCenterListener {
        public void onOptionCentered(OptionItem optionItem);
    }

    private OptionCenterListener centerListener = null;

    private Object tag = null;

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public OptionItem(SharedPreferences prefs, String prefName, int imgIdOn, int imgIdOff, CharSequence textOn, CharSequence textOff, OnOptionStateChangeListener listener){
        this.prefs = prefs;
        this.prefName = prefName;
        this.imgIdOn = imgIdOn;
        this.imgIdOff = imgIdOff;
        this.textOn = textOn;
        this.textOff = textOff;
        this.listener = listener;
        if (prefName != null){
            // A missing key means the option starts on.
            state = prefs.getBoolean(prefName,true);
        }
    }

    /**
     * defaultState applies both when prefName is null and when the key is absent.
     */
    public OptionItem(SharedPreferences prefs, String prefName, int imgIdOn, int imgIdOff, CharSequence textOn, CharSequence textOff, OnOptionStateChangeListener listener, boolean defaultState){
        this.state = defaultState;
        this.prefs = prefs;
        this.prefName = prefName;
        this.imgIdOn = imgIdOn;
        this.imgIdOff = imgIdOff;
        this.textOn = textOn;
        this.textOff = textOff;
        this.listener = listener;
        if (prefName != null){
            state = prefs.getBoolean(prefName,defaultState);
        }
    }

    private boolean isEnabled = true;
    public boolean isEnabled(){return isEnabled;}

    public void setEnabled(boolean enabled){
        isEnabled = enabled;
    }

    public boolean getState(){
        return state;
    }

    /**
     * With a pref name set, this value lasts only until the next getter reloads the stored one.
     */
    public void setState(boolean state){
        this.state = state;
    }

    public boolean toggle(){
        if (prefName != null){
            // Flips the stored value and uses the field only as the default: stored true gives
            // false, which is written back. apply updates the in-memory preferences at once and
            // writes to disk in the background. Without a pref name, state stays as it was and
            // only the listener is called.
            state = !prefs.getBoolean(prefName,state);
            SharedPreferences.Editor prefEdit = prefs.edit();
            prefEdit.putBoolean(prefName,state);
            prefEdit.apply();
        }
        if (listener != null){
            listener.onOptionStateChange(this);
        }
        return state;
    }

    public int getStateImageResourceId() {
        if (prefName != null){
            state = prefs.getBoolean(prefName,state);
        }
        // The on image needs the option both on and enabled; an option that is on but disabled
        // shows imgIdOff.
        return state && isEnabled ? imgIdOn : imgIdOff;
    }

    public CharSequence getStateText() {
        if (prefName != null) {
            state = prefs.getBoolean(prefName, state);
        }
        return state ? textOn : textOff;
    }

    /**
     * An image id equal to this makes OptionItemView hide its image.
     */
    public static final int NO_IMAGE = -1;

    public void centered(){
        if (centerListener != null){
            centerListener.onOptionCentered(this);
        }
    }

    public void setCenterListener(OptionCenterListener listener){
        this.centerListener = listener;
    }
}
