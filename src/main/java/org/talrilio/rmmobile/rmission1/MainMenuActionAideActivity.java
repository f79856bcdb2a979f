package org.talrilio.rmmobile.rmission1;

import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import org.talrilio.rmmobile.rmv1.R;

/**
 * Activité d'affichage des aides contextuelles et du schéma de la carotte scientifique.
 *
 * */
public class MainMenuActionAideActivity extends AppCompatActivity {

    private static final String TAG = "ActionAideActivity";

    /**
     * Clé chaîne de charactères pour l'image à afficher.
     * */
    public static String IMAGE_AIDE = "IMAGE_AIDE";
    private ImageView image;

    private Matrix matrix = new Matrix(); // Matrice de transformation utilisée pour appliquer un zoom sur l'image.
    private float scale = 1f; //paramètre du facteur de zoom/dezoom.

    //Geste de zoom/dezoom sur l'ecran (toucher 2 doigts et les écarter/rapprocher notamment)
    private ScaleGestureDetector mScaleGestureDetector;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu_action_aide);

        Bundle b = getIntent().getExtras();
        // The launching intent must carry IMAGE_AIDE, because switching on a null String throws a
        // NullPointerException. A key that matches no case leaves whatever image the layout sets.
        String imageAide = b.getString(IMAGE_AIDE);

        image = (ImageView) findViewById(R.id.imgAfficheAide);

        //On vérifie quelle image doit être affichée.
        switch (imageAide){
            case "PRINCIPALE": image.setImageResource(R.drawable.typologie_carotte_scientifique_v7); break;
            case "MISSION": image.setImageResource(R.drawable.aide_mission); break;
            case "TOP2WIRE": image.setImageResource(R.drawable.aide_pilote_shift); break;
            case "CAP2CAP": image.setImageResource(R.drawable.aide_cap2cap); break;
            case "CONFIGS": image.setImageResource(R.drawable.aide_configs); break;
        }

        // Gerer le zoom
        if(image != null){
            // Create our ScaleGestureDetector
            mScaleGestureDetector = new ScaleGestureDetector(this, new ScaleListener());
        }
    }

    /**
     * Détécteur des gestes de doigts sur l'écran.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Let the ScaleGestureDetector inspect all events.
        mScaleGestureDetector.onTouchEvent(motionEvent);
        // Returning true consumes every touch so the detector receives the whole two-finger
        // sequence, not just its first event.
        return true;
    }

    /**
     * Détecteur de gestes du zoom/dezoom avec 2 doigts sur l'écran.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            // The zoom accumulates over successive gesture steps: 2.0 then a factor of 1.5 gives
            // 3.0.
            scale *= scaleGestureDetector.getScaleFactor();
            // Clamped to the range 0.1 to 5.0. For example, 4.0 × 1.5 = 6.0 is cut back to 5.0.
            scale = Math.max(0.1f, Math.min(scale, 5.0f)); // Ne pas appliquer un zoom trop grand
            // setScale replaces the whole matrix, scaling around the image's top-left corner
            // rather than around the fingers.
            matrix.setScale(scale, scale);
            image.setImageMatrix(matrix);
            return true;
        }
    }
}
