/*
 * A user's profile: opens on the user that its extras name (id, nombre, vfoto) and shows that
 * user's name and avatar.
 */
package radio.tvnuevotiempo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class profile extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile);

		Bundle extras = getIntent().getExtras();
		((TextView) findViewById(R.id.tv_perfil_nombre)).setText(extras.getString("nombre"));

		Bitmap photo = null;
		if (!"0".equals(extras.getString("vfoto", "0"))) {
			photo = BitmapFactory.decodeFile(new File(getFilesDir(), "fperfil_" + extras.getString("id") + ".jpg").getPath());
		}
		if (photo != null) {
			((ImageView) findViewById(R.id.iv_perfil_foto)).setImageBitmap(photo);
		} else {
			((ImageView) findViewById(R.id.iv_perfil_foto)).setImageResource(R.drawable.sinfoto);
		}
	}
}
