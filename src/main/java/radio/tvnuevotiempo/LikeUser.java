/*
 * One row of the likes dialog: a user who likes the video, or (loadMore) the row that loads the
 * next batch.
 */
package radio.tvnuevotiempo;

public class LikeUser {
	String id, name, photoVersion, privateMessages, birthDay, birthMonth, birthYear, gender, comments;
	boolean hasPhoto, featured, loadMore;
}
