package com.peltario.findphonebyclapping.claptofindphone;

/**
 * This keeps preferences names and default values.
 *
 */
public class BEHT_AllPrefs {

	/** Preference name */
	public static String VIBRATE = "br";
	
	/** Preference default value */
	public static boolean VIBRATE_DEF = true;
	
	/** Preference name */
	public static String FLASHLIGHT = "ces";
	
	/** Preference default value */
	public static boolean FLASHLIGHT_DEF = true;
	
	/** Preference name */
	public static String SOUND = "nyd";
	
	/** Preference default value */
	public static boolean SOUND_DEF = true;
	
	/** Preference name */
	public static String RINGTONE = "vfd";
	
	/** Preference default value */
	public static int RINGTONE_DEF = 0;
	
	/** Preference name */
	public static String VOLUME = "bt";
	
}
