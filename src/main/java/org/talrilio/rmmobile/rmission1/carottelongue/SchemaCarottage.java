package org.talrilio.rmmobile.rmission1.carottelongue;

import android.content.Context;
import org.talrilio.rmmobile.data.shared.RootParams;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.List;

import org.talrilio.rmmobile.data.Carotte;
import org.talrilio.rmmobile.data.shared.DataType;
import org.talrilio.rmmobile.rmission1.MainActivity;
import org.talrilio.rmmobile.rmv1.R;

/**
 * Schéma de carottage de la carotte longue courante : les runs et pilotes de
 * MainActivity.lRunsPilotesCour, une colonne par trou, dessinés en profondeur (m, négative vers le bas)
 */
public class SchemaCarottage extends View {
    private static final String TAG = "SchemaCarottage";
    /**
     * Set only by the layout constructor; the off-screen (Context, String) constructor of the
     * e-mail export leaves it alone.
     */
    public static SchemaCarottage instance;

    // marge (m) au dessus et en dessous des prélèvements
    private static final float MARGE_Y = 0.2f;
    // zoom vertical maxi
    private static final float ZOOM_MAX = 10f;
    // pas possibles de la grille en m
    private static final float[] PAS_GRILLE = new float[]{0.1f, 0.2f, 0.5f, 1f, 2f, 5f, 10f, 20f, 50f};

    private Rect mContentRect = new Rect();

    // Profondeurs (m) en haut et en bas du schéma complet, calculées sur les prélèvements
    private float yHaut = MARGE_Y, yBas = -1f - MARGE_Y;
    // Fenêtre visible (m), déduite de la précédente par le zoom et le décalage
    private float vpHaut = MARGE_Y, vpBas = -1f - MARGE_Y;
    private float zoom = 1f;      // facteur de zoom vertical
    private float yOffset = 0f;   // décalage (m) du haut de la fenêtre visible sous yHaut

    // nom de la carotte longue, titre de l'image exportée (null à l'écran)
    private String carName = null;

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;

    // Pinceaux
    private Paint gridPaint, axisPaint, labelPaint, titrePaint, textPaint;
    private Paint carPaint, eauPaint, perduPaint, carPaintBord, abortPaint;

    // Styles, valeurs par défaut pour le schéma hors écran
    private int mLabelTextColor = Color.BLACK;
    private float mLabelTextSize = 20f;
    private int mLabelSeparation = 10;
    private float mGridThickness = 1f;
    private int mGridColor = Color.LTGRAY;
    private float mAxisThickness = 2f;
    private int mAxisColor = Color.BLACK;

    public SchemaCarottage(Context context, AttributeSet attrs)
    {
        super(context, attrs, 0);
        instance=this;
        // Récupérer un tableau d'attributs de style
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SchemaCarottageStyle, 0, 0);

        try {
            // Recupérer des propriétés
            mLabelTextColor = a.getColor(R.styleable.SchemaCarottageStyle_labelTextColor, mLabelTextColor);
            mLabelTextSize = a.getDimension(R.styleable.SchemaCarottageStyle_labelTextSize, mLabelTextSize);
            mLabelSeparation = a.getDimensionPixelSize(R.styleable.SchemaCarottageStyle_labelSeparation, mLabelSeparation);
            mGridThickness = a.getDimension(R.styleable.SchemaCarottageStyle_gridThickness, mGridThickness);
            mGridColor = a.getColor(R.styleable.SchemaCarottageStyle_gridColor, mGridColor);
            mAxisThickness = a.getDimension(R.styleable.SchemaCarottageStyle_axisThickness, mAxisThickness);
            mAxisColor = a.getColor(R.styleable.SchemaCarottageStyle_axisColor, mAxisColor);
        } finally {
            a.recycle();
        }

        // Initialisation des pinceaux
        initPaints();

        // Gestes : tap sur un liner, déplacement et zoom vertical
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // doigt vers le haut (distanceY > 0) : on descend dans la carotte
                yOffset += distanceY * (vpHaut - vpBas) / mContentRect.height();
                applyZoom();
                invalidate();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Carotte c = getCarotteAt(e.getX(), e.getY());
                if (c != null) {
                    CarotteLongueActivity.instance.pickDrawer(c);
                }
                return true;
            }
        });

        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // la profondeur sous le point focal reste sous le doigt
                float yFocus = vpHaut - (vpHaut - vpBas) * (detector.getFocusY() - mContentRect.top) / mContentRect.height();
                zoom = Math.max(1f, Math.min(zoom * detector.getScaleFactor(), ZOOM_MAX));
                float h = (yHaut - yBas) / zoom;
                yOffset = yHaut - (yFocus + h * (detector.getFocusY() - mContentRect.top) / mContentRect.height());
                applyZoom();
                invalidate();
                return true;
            }
        });

        calcViewport();
        applyZoom();
    }

    /**
     * Schéma hors écran (image de l'export mail), construit dans un AsyncTask : pas de détecteur de
     * gestes ici, et instance n'est pas remplacée.
     * @param context contexte d'appel
     * @param carName nom de la carotte longue dont les runs sont dans MainActivity.lRunsPilotesCour
     */
    public SchemaCarottage(Context context, String carName)
    {
        super(context);
        this.carName = carName;
        initPaints();
        calcViewport();
        applyZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // La place des libellés de profondeur à gauche et des trous en haut est retirée de la zone de dessin
        int margeG = (int) labelPaint.measureText("-00.0") + mLabelSeparation;
        int margeH = (int) mLabelTextSize + mLabelSeparation;
        mContentRect.set(getPaddingLeft() + margeG, getPaddingTop() + margeH, getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
    }

    /**
     * Dimensionnement minimum
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minW, w;
        int minH, h;
        minW = getResources().getDimensionPixelSize(R.dimen.min_chart_size);
        w = Math.max(getSuggestedMinimumWidth(), resolveSize(getPaddingLeft() + minW + getPaddingRight(), widthMeasureSpec));
        minH = minW;
        h = Math.max(getSuggestedMinimumHeight(), resolveSize(getPaddingTop() + minH + getPaddingBottom(), heightMeasureSpec));
        setMeasuredDimension(w, h);
    }

    private void initPaints() {
        // Grille
        gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(mGridThickness);
        gridPaint.setColor(mGridColor);
        // Axes
        axisPaint = new Paint();
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setStrokeWidth(mAxisThickness);
        axisPaint.setColor(mAxisColor);
        // Libellés des profondeurs
        labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
        labelPaint.setTextSize(mLabelTextSize);
        labelPaint.setTextAlign(Paint.Align.RIGHT);
        labelPaint.setColor(mLabelTextColor);
        // Titre et trous
        titrePaint = new Paint();
        titrePaint.setAntiAlias(true);
        titrePaint.setTextSize(mLabelTextSize);
        titrePaint.setTextAlign(Paint.Align.CENTER);
        titrePaint.setFakeBoldText(true);
        titrePaint.setColor(mLabelTextColor);
        // texte sur carotte
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(mLabelTextSize * 0.7f);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(mLabelTextColor);

        // Sédiment
        carPaint = new Paint();
        carPaint.setStyle(Paint.Style.FILL);
        carPaint.setARGB(200, 255, 165, 0);
        // Eau
        eauPaint = new Paint();
        eauPaint.setStyle(Paint.Style.FILL);
        eauPaint.setARGB(120, 90, 160, 255);
        // Perte en bas du liner
        perduPaint = new Paint();
        perduPaint.setStyle(Paint.Style.FILL);
        perduPaint.setARGB(150, 128, 128, 128);
        // Bord du liner
        carPaintBord = new Paint();
        carPaintBord.setStyle(Paint.Style.STROKE);
        carPaintBord.setStrokeWidth(2f);
        carPaintBord.setARGB(255, 0, 0, 0);
        // Prélèvement en échec
        abortPaint = new Paint();
        abortPaint.setStyle(Paint.Style.STROKE);
        abortPaint.setStrokeWidth(3f);
        abortPaint.setARGB(255, 255, 0, 0);
        abortPaint.setPathEffect(new DashPathEffect(new float[]{6, 4}, 0));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawFond(canvas);
        drawCarottes(canvas);
    }

    /**
     * Recalcule la fenêtre de profondeur à partir des runs courants et redessine. Le zoom en cours est conservé.
     */
    public void majViewport() {
        calcViewport();
        applyZoom();
        invalidate();
    }

    /**
     * Retour au zoom normal : tout le schéma est visible
     */
    public void zoomReset() {
        zoom = 1f;
        yOffset = 0f;
        applyZoom();
        invalidate();
    }

    /**
     * Fixe la profondeur (m, négative) du bas du schéma ; le haut ne change pas
     * @param y profondeur du bas, par exemple -(lgMax / 100) - 0.2
     */
    public void setYCurrentViewport(float y) {
        yBas = y;
        applyZoom();
    }

    /**
     * Zone de dessin, pour le schéma hors écran qui n'a pas de onSizeChanged
     */
    public void setContentRect(int left, int top, int right, int bottom) {
        mContentRect.set(left, top, right, bottom);
    }

    /**
     * Profondeurs extrêmes des prélèvements, avec une marge de 0.2 m. 1 m par défaut, comme lgMax.
     */
    private void calcViewport() {
        float zHaut = 0f, zBas = 0f;    // en cm, positives vers le bas
        List<Carotte> l = MainActivity.lRunsPilotesCour;
        if (l != null) {
            for (Carotte c : l) {
                float[] z = getZLiner(c);
                if (z != null) {
                    zHaut = Math.min(zHaut, z[0]);
                    zBas = Math.max(zBas, z[1]);
                }
            }
        }
        if (zBas <= 0f)
            zBas = 100f;
        yHaut = -zHaut / 100f + MARGE_Y;
        yBas = -zBas / 100f - MARGE_Y;
    }

    /**
     * Fenêtre visible à partir du schéma complet, du zoom et du décalage (borné au schéma)
     */
    private void applyZoom() {
        float h = (yHaut - yBas) / zoom;
        yOffset = Math.max(0f, Math.min(yOffset, (yHaut - yBas) - h));
        vpHaut = yHaut - yOffset;
        vpBas = vpHaut - h;
    }

    /**
     * @return le y en px d'une profondeur en m
     */
    private float getDrawY(float y) {
        return mContentRect.bottom - mContentRect.height() * (y - vpBas) / (vpHaut - vpBas);
    }

    /**
     * Haut et bas du liner en cm (positifs vers le bas) : zPiston à zBottomLiner pour un run,
     * zTopSedi à zBottomSedi pour un pilote ; null si pas encore calculés
     */
    private float[] getZLiner(Carotte c) {
        if (c.getCarType() == DataType.RUN && c.getCarZPiston() > RootParams.VAL_NUL && c.getCarZBottomLiner() > RootParams.VAL_NUL)
            return new float[]{c.getCarZPiston(), c.getCarZBottomLiner()};
        if (c.getCarType() == DataType.PIL && c.getCarZTopSedi() > RootParams.VAL_NUL && c.getCarZBottomSedi() > RootParams.VAL_NUL)
            return new float[]{c.getCarZTopSedi(), c.getCarZBottomSedi()};
        return null;
    }

    /**
     * Nombre de colonnes : le plus grand numéro de trou
     */
    private int getNbTrous(List<Carotte> l) {
        int nb = 1;
        for (Carotte c : l) {
            nb = Math.max(nb, c.getCarTrou());
        }
        return nb;
    }

    /**
     * Fond, axes, grille des profondeurs en m, trous en tête de colonne
     * @param canvas le canevas de dessin
     */
    public void drawFond(Canvas canvas) {
        canvas.drawColor(Color.WHITE);

        // titre (image exportée)
        if (carName != null) {
            canvas.drawText(carName, mContentRect.centerX(), mContentRect.top - mLabelTextSize - 12, titrePaint);
        }

        // pas de la grille : au moins 2.5 hauteurs de texte entre deux libellés
        float pxParM = mContentRect.height() / (vpHaut - vpBas);
        float pas = 100f;
        for (float p : PAS_GRILLE) {
            if (p * pxParM >= 2.5f * mLabelTextSize) {
                pas = p;
                break;
            }
        }
        for (int k = (int) Math.ceil(vpBas / pas); k <= (int) Math.floor(vpHaut / pas); k++) {
            float y = getDrawY(k * pas);
            canvas.drawLine(mContentRect.left, y, mContentRect.right, y, gridPaint);
            canvas.drawText(String.format("%.1f", k * pas), mContentRect.left - mLabelSeparation / 2f, y + mLabelTextSize / 3f, labelPaint);
        }
        // unité
        canvas.drawText("m", mContentRect.left - mLabelSeparation / 2f, mContentRect.top - 5, labelPaint);

        // colonnes des trous
        int nbTrous = MainActivity.lRunsPilotesCour != null ? getNbTrous(MainActivity.lRunsPilotesCour) : 1;
        float colW = mContentRect.width() / (float) nbTrous;
        for (int t = 1; t <= nbTrous; t++) {
            float x = mContentRect.left + (t - 1) * colW;
            if (t > 1)
                canvas.drawLine(x, mContentRect.top, x, mContentRect.bottom, gridPaint);
            canvas.drawText(Carotte.getCarTrouAsString(t), x + colW / 2f, mContentRect.top - 5, titrePaint);
        }

        // surface du sédiment (0 m) si visible
        if (vpBas <= 0f && vpHaut >= 0f) {
            float y0 = getDrawY(0f);
            canvas.drawLine(mContentRect.left, y0, mContentRect.right, y0, axisPaint);
        }
        // cadre
        canvas.drawRect(mContentRect, axisPaint);
    }

    /**
     * Chaque run et pilote de MainActivity.lRunsPilotesCour dans la colonne de son trou : pilote
     * à gauche, runs à droite, décalés un sur deux. Le liner : eau, sédiment, perte en bas,
     * contour ; barré en rouge si en échec. À l'écran, la position x du liner est notée dans la carotte.
     * @param canvas le canevas de dessin
     */
    public void drawCarottes(Canvas canvas) {
        List<Carotte> l = MainActivity.lRunsPilotesCour;
        if (l == null)
            return;

        float colW = mContentRect.width() / (float) getNbTrous(l);

        // Limitations
        int clipRestoreCount = canvas.save();
        canvas.clipRect(mContentRect);

        for (Carotte c : l) {
            float[] z = getZLiner(c);
            if (z == null)
                continue;

            float colLeft = mContentRect.left + (c.getCarTrou() - 1) * colW;
            float left, right;
            if (c.getCarType() == DataType.PIL) {
                left = colLeft + 0.05f * colW;
                right = colLeft + 0.25f * colW;
            } else {
                left = colLeft + 0.3f * colW + ((c.getCarRun() % 2 == 0) ? 0.15f * colW : 0f);
                right = left + 0.4f * colW;
            }
            if (carName == null)
                c.setSchemaLiner(left, right);

            RectF rLiner = new RectF(left, getDrawY(-z[0] / 100f), right, getDrawY(-z[1] / 100f));

            if (c.getCarType() == DataType.RUN) {
                // eau : zPiston -> haut du sédiment
                float zTopSedi = c.getCarZBottomSedi() - c.getCarLSedi();
                if (c.getCarLWater() > 0f)
                    canvas.drawRect(left, rLiner.top, right, getDrawY(-zTopSedi / 100f), eauPaint);
                // sédiment
                canvas.drawRect(left, getDrawY(-zTopSedi / 100f), right, getDrawY(-c.getCarZBottomSedi() / 100f), carPaint);
                // perte en bas : bas du sédiment -> bas du liner
                if (c.getCarLLostBottom() > 0f)
                    canvas.drawRect(left, getDrawY(-c.getCarZBottomSedi() / 100f), right, rLiner.bottom, perduPaint);
            } else {
                canvas.drawRect(rLiner, carPaint);
            }
            canvas.drawRect(rLiner, carPaintBord);

            if (c.isAborted()) {
                canvas.drawRect(rLiner, abortPaint);
                canvas.drawLine(rLiner.left, rLiner.top, rLiner.right, rLiner.bottom, abortPaint);
                canvas.drawLine(rLiner.right, rLiner.top, rLiner.left, rLiner.bottom, abortPaint);
            }

            // nom court, en haut du liner
            canvas.drawText(c.getCarCode(), rLiner.centerX(), rLiner.top + textPaint.getTextSize() + 2, textPaint);
        }

        // Restaurer l'etat d'avant limitations
        canvas.restoreToCount(clipRestoreCount);
    }

    /**
     * Le prélèvement dessiné sous le point touché, d'après la position notée au dernier dessin ;
     * le dernier dessiné (au dessus) l'emporte
     */
    private Carotte getCarotteAt(float x, float y) {
        if (MainActivity.lRunsPilotesCour == null)
            return null;
        for (int i = MainActivity.lRunsPilotesCour.size() - 1; i >= 0; i--) {
            Carotte c = MainActivity.lRunsPilotesCour.get(i);
            float[] z = getZLiner(c);
            if (z != null && x >= c.getSchemaXinf() && x <= c.getSchemaXsup()
                    && y >= getDrawY(-z[0] / 100f) && y <= getDrawY(-z[1] / 100f)) {
                return c;
            }
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = scaleGestureDetector.onTouchEvent(event);
        ret = gestureDetector.onTouchEvent(event) || ret;
        return ret || super.onTouchEvent(event);
    }
}
