/*
 * One video of the pager, as the video list hands it to t_buscvideos_container.
 */
package radio.tvnuevotiempo;

import java.io.Serializable;

public class VideoItem implements Serializable {
	long id;
	/**
	 * The owner's id.
	 */
	long userId;
	/**
	 * "1" mp4, "2" 3gp, "3" webm.
	 */
	String format;
	int likes;
	boolean liked;
	String description = "";
	/**
	 * The owner's name and surname, and the owner's profile fields forwarded to the profile screen.
	 */
	String userName = "", surname = "";
	String comments, birthDay, birthMonth, birthYear, privateMessages, gender;
	/**
	 * The owner's video count as a decimal string, shown on the playlist badge.
	 */
	String videoCount = "0";
}
