/*
 * The rows of the likes dialog (layout likes_item): the liker's avatar, name and featured mark, or
 * a spinner for the loadMore row.
 */
package radio.tvnuevotiempo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * The list recycles rows, so getView sets every visibility and the avatar on each call. Leaving
 * one out would let a reused row keep the state of the user it showed before.
 */
public class LikesAdapter extends ArrayAdapter<LikeUser> {
	int resource;
	/**
	 * The current user, whose row shows the own profile photo.
	 */
	long userId;

	/**
	 * userId is matched against each LikeUser.id as a decimal string, so the own row is found only
	 * when that id has no leading zeros or sign.
	 */
	public LikesAdapter(Context context, int resource, ArrayList list, long userId) {
		super(context, resource, list);
		this.resource = resource;
		this.userId = userId;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(resource, parent, false);
		}
		LikeUser user = getItem(position);

		row.findViewById(R.id.pb_likes_mas).setVisibility(user.loadMore ? View.VISIBLE : View.GONE);
		row.findViewById(R.id.iv_likeusu).setVisibility(user.loadMore ? View.GONE : View.VISIBLE);
		row.findViewById(R.id.tv_likeusu).setVisibility(user.loadMore ? View.GONE : View.VISIBLE);
		row.findViewById(R.id.tv_destacado).setVisibility(user.featured ? View.VISIBLE : View.GONE);
		// The loadMore row returns before its name and photo are read, so those fields may be left
		// unset.
		if (user.loadMore) {
			return row;
		}

		((TextView) row.findViewById(R.id.tv_likeusu)).setText(user.name);

		Bitmap photo = null;
		// Example: with userId 1, the row whose id is "1" reads photo 1 from
		// config.profilePhotoFile, and a row with id n reads fperfil_n.jpg. decodeFile gives null
		// for a missing or unreadable file, and the row then shows sinfoto.
		if (user.hasPhoto) {
			File file = user.id.equals(userId + "") ? ((config) getContext().getApplicationContext()).profilePhotoFile(getContext(), 1)
					: new File(getContext().getFilesDir(), "fperfil_" + user.id + ".jpg");
			photo = BitmapFactory.decodeFile(file.getPath());
		}
		if (photo != null) {
			((ImageView) row.findViewById(R.id.iv_likeusu)).setImageBitmap(photo);
		} else {
			((ImageView) row.findViewById(R.id.iv_likeusu)).setImageResource(R.drawable.sinfoto);
		}
		return row;
	}
}
