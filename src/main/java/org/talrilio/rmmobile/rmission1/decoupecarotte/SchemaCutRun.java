/*
 * Custom view that draws the core run being cut, read from MainActivity.run2Cut, as a horizontal
 * bar. The bar is scaled to the run's cap-to-cap length, or to its sediment length when that is
 * not positive. Above and below it, drawRecoveryRuns draws the runs of the previous and next hole
 * that overlap the same depth range, and drawRecoverySection marks their section boundaries. On
 * the main bar it draws the caps, the cut line set by CutRunActivity's seek bar, every cut in
 * MainActivity.lDecoupesOfRun2Cut with its section label, and a depth scale. All of this is read
 * from static fields at draw time, so they must be filled before the view is drawn.
 */
package org.talrilio.rmmobile.rmission1.decoupecarotte;

import android.content.Context;
import org.talrilio.rmmobile.data.shared.RootParams;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import org.talrilio.rmmobile.data.Carotte;
import org.talrilio.rmmobile.data.shared.DataType;
import org.talrilio.rmmobile.rmission1.MainActivity;
import org.talrilio.rmmobile.rmv1.R;

/**
 * rendu la carotte "run" complète dont la section est à découper
 */
public class SchemaCutRun extends View {
    private static final String TAG = "SchemaCutRun";
    /**
     * Height in pixels of every core bar; it also sets the row spacing and the text placement
     * inside the bars.
     */
    private static final float cardiam = 75f;
    /**
     * Set by the two-argument constructor so other classes can reach the view.
     */
    public static SchemaCutRun instance;

    /**
     * Drawable area inside the padding, updated in onSizeChanged; every x position in the drawing
     * is taken from it.
     */
    private Rect mContentRect = new Rect();

    // Pinceaux
    private Paint textPaint, textPaint2, textPaint3, textPaint4, textPaint5, textPaint6, carPaintBord, cutPaint;
    private Paint carPaint,carPaint2,carPaint3, secPaint;

    // Styles
    private int mLabelTextColor;
    private float mLabelTextSize;
    private float mGridThickness;
    private int mGridColor;
    private float mAxisThickness;
    private int mAxisColor;

    /**
     * Starting widths in pixels of the caps drawn at the left (top) and right (bottom) end of each
     * bar; they also move the depth axis of the overlapping runs inward.
     */
    private int CAPTOP=4, CAPBOT=6;

    public SchemaCutRun(Context context, AttributeSet attrs)
    {
        super(context, attrs, 0);
        instance=this;
        // Récupérer un tableau d'attributs de style
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SchemaCarottageStyle, 0, 0);

        try {
            // Recupérer des propriétés
            mLabelTextColor = a.getColor(R.styleable.SchemaCarottageStyle_labelTextColor, mLabelTextColor);
            mLabelTextSize = a.getDimension(R.styleable.SchemaCarottageStyle_labelTextSize, mLabelTextSize);
            mGridThickness = a.getDimension(R.styleable.SchemaCarottageStyle_gridThickness, mGridThickness);
            mGridColor = a.getColor(R.styleable.SchemaCarottageStyle_gridColor, mGridColor);
            mAxisThickness = a.getDimension(R.styleable.SchemaCarottageStyle_axisThickness, mAxisThickness);
            mAxisColor = a.getColor(R.styleable.SchemaCarottageStyle_axisColor, mAxisColor);
        } finally {
            // The TypedArray must be recycled even if reading fails, hence the finally block.
            a.recycle();
        }

        // Initialisation des pinceaux
        initPaints();
    }

    public SchemaCutRun(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Recomputed on every resize so that drawing follows the current padding.
        mContentRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
    }

    /**
     * Dimensionnement minimum
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minW, w;
        int minH, h;
        minW = getResources().getDimensionPixelSize(R.dimen.min_chart_size);
        // resolveSize applies the parent's exact or at-most constraint to the minimum chart size
        // plus padding; height reuses the same minimum, so the requested area is square.
        w = Math.max(getSuggestedMinimumWidth(), resolveSize(getPaddingLeft() + minW + getPaddingRight(), widthMeasureSpec));
        minH = minW;
        h = Math.max(getSuggestedMinimumHeight(), resolveSize(getPaddingTop() + minH + getPaddingBottom(), heightMeasureSpec));
        setMeasuredDimension(w, h);
    }

    /**
     * Builds all the paints once; the text paints take mLabelTextColor, so this must run after the
     * style attributes are read.
     */
    private void initPaints() {
        // Carotte
        carPaint = new Paint();
        carPaint.setStyle(Paint.Style.FILL);
        carPaint.setARGB(200, 255, 165, 0);
        // Carotte Description
        carPaint2 = new Paint();
        carPaint2.setStyle(Paint.Style.FILL);
        carPaint2.setARGB(50, 255, 165, 0);
        // Carotte cap
        carPaint3 = new Paint();
        carPaint3.setStyle(Paint.Style.FILL);
        carPaint3.setARGB(200, 66, 14, 9);
        // Bord carotte
        carPaintBord = new Paint();
        carPaintBord.setStyle(Paint.Style.STROKE);
        carPaintBord.setStrokeWidth(2f);
        carPaintBord.setARGB(255, 0, 0, 0);

        // Decoupe
        cutPaint = new Paint();
        cutPaint.setStyle(Paint.Style.STROKE);
        cutPaint.setStrokeWidth(4f);
        cutPaint.setARGB(200, 255, 0, 0);

        // texte sur carotte
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(20);
        textPaint.setColor(mLabelTextColor);

        textPaint2 = new Paint();
        textPaint2.setAntiAlias(true);
        textPaint2.setTextSize(17);
        textPaint2.setTextAlign(Paint.Align.RIGHT);
        textPaint2.setColor(mLabelTextColor);

        textPaint3 = new Paint();
        textPaint3.setAntiAlias(true);
        textPaint3.setTextSize(15);
        textPaint3.setTextAlign(Paint.Align.CENTER);
        textPaint3.setColor(mLabelTextColor);

        textPaint4 = new Paint();
        textPaint4.setAntiAlias(true);
        textPaint4.setTextSize(15);
        textPaint4.setTextAlign(Paint.Align.CENTER);
        textPaint4.setARGB(200, 255, 0, 0);

        textPaint5 = new Paint();
        textPaint5.setAntiAlias(true);
        textPaint5.setTextSize(14);
        textPaint5.setTextAlign(Paint.Align.CENTER);
        textPaint5.setColor(mLabelTextColor);

        textPaint6 = new Paint();
        textPaint6.setAntiAlias(true);
        textPaint6.setTextSize(10);
        textPaint6.setTextAlign(Paint.Align.CENTER);
        textPaint6.setARGB(200, 0, 0, 255);

        // section
        secPaint = new Paint();
        secPaint.setStyle(Paint.Style.STROKE);
        secPaint.setStrokeWidth(3f);
        secPaint.setARGB(255, 255, 0, 0);
        // Dashes of 3 px on and 2 px off set the section boundaries of overlapping runs apart from
        // the solid cut lines.
        secPaint.setPathEffect(new DashPathEffect(new float[]{3, 2}, 0));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawCutRun(canvas);

        // Limitations
        int clipRestoreCount = canvas.save();
        canvas.clipRect(mContentRect);
        // Restaurer l'etat d'avant limitations
        canvas.restoreToCount(clipRestoreCount);
    }

    /**
     * Applique la découpe de la section sélectionnée si existe
     * @param canvas le canevas de dessin
     */
    private void drawCutRun(Canvas canvas) {
        // Read from the static field on every draw; nothing is drawn while it is null or while its
        // length is not above RootParams.VAL_NUL.
        Carotte carcour = MainActivity.run2Cut;

        float lgCarcour = RootParams.VAL_NUL;


        if (carcour != null) {
            // The cap-to-cap length is preferred, and the sediment length is used when it is zero
            // or negative: cap-to-cap 0 with sediment 142 gives 142.
            lgCarcour = carcour.getCarLCap2Cap()>0?carcour.getCarLCap2Cap():carcour.getCarLSedi();
        }

        if (carcour != null && lgCarcour > RootParams.VAL_NUL) {

            // position y carotte courante
            float entreCar = 65;

            // zoom par caps *2, *3
            // Set before any run is drawn, so the runs of the other holes use the same cap widths
            // as the current run. unit is pixels per cm. The top cap is drawn at least 2 cm wide
            // and the bottom cap at least 3 cm: 600 px over 150 cm gives unit 4, so 8 and 12 px.
            // The previous value feeds Math.max, so these widths never shrink between draws.
            if (carcour.getCarLCap2Cap() > 0) {
                float unit = (float) (this.mContentRect.right - this.mContentRect.left) / carcour.getCarLCap2Cap();
                CAPTOP = (int) Math.max(unit * 2, CAPTOP);
                CAPBOT = (int) Math.max(unit * 3, CAPBOT);
            }

            // Les carottes en recouvrement du trou précédent
            if (carcour.getCarType() == DataType.RUN) {
                // Runs of the hole numbered one below the current run's hole, drawn in the first
                // row, 65 px below the top.
                drawRecoveryRuns(canvas, carcour.getCarLSedi(), carcour.getCarZTopSedi(), carcour.getCarZBottomSedi(), carcour.getCarTrou() - 1, entreCar);
            }

            // Moves from the previous-hole row to the current run's row: 65 + 75 + 40 = 180 px
            // below the top of the content area.
            entreCar += cardiam + 40;

            // largeur de la carotte en px
            float largCar = this.mContentRect.right - this.mContentRect.left;
            // The cut position as a fraction of the bar: progress 30 of a max of 120 gives 0.25,
            // so the cut sits a quarter of the way along.
            float pcentCar = (float) CutRunActivity.instance.seekBar.getProgress() / CutRunActivity.instance.seekBar.getMax();

            // dessine la carotte courante
            RectF rLSedi = new RectF(this.mContentRect.left, this.mContentRect.top + entreCar, this.mContentRect.right, this.mContentRect.top + entreCar + cardiam);
            canvas.drawRect(rLSedi, carPaint);
            canvas.drawRect(rLSedi, carPaintBord);
            // dessine les cap
            if (carcour.getCarLCap2Cap() > 0) {
                // The top cap covers the leftmost CAPTOP pixels and the bottom cap the rightmost
                // CAPBOT pixels, both drawn over the filled bar.
                RectF rcapG = new RectF(this.mContentRect.left, this.mContentRect.top + entreCar, this.mContentRect.left + CAPTOP, this.mContentRect.top + entreCar + cardiam);
                canvas.drawRect(rcapG, carPaint3);
                canvas.drawRect(rcapG, carPaintBord);

                RectF rcapD = new RectF(this.mContentRect.right - CAPBOT, this.mContentRect.top + entreCar, this.mContentRect.right, this.mContentRect.top + entreCar + cardiam);
                canvas.drawRect(rcapD, carPaint3);
                canvas.drawRect(rcapD, carPaintBord);
            }

            // le trait de coupe
            float[] xc = new float[]{this.mContentRect.left + largCar * pcentCar, this.mContentRect.left + largCar * pcentCar};
            float[] yc = new float[]{rLSedi.top - 5f, rLSedi.bottom + 5f};
            float[] yc2 = new float[]{this.mContentRect.top + 19, this.mContentRect.top + 27};
            Path recpath = new Path();
            recpath.moveTo(xc[0], yc[0]);
            recpath.lineTo(xc[1], yc[1]);
            canvas.drawPath(recpath, carPaintBord);

            // Length left of the cut, and in the second label the remainder: for a 140 cm run at
            // 0.25 these are 35 cm and 105 cm.
            float lgg = lgCarcour * pcentCar;
            // textPaint3 is shared with the section labels; it is left at LEFT alignment for the
            // labels drawn below.
            textPaint3.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(String.format("%d cm", Math.round(lgg)), xc[0] - 4, yc[0] - 1, textPaint3);
            textPaint3.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(String.format("%d cm", Math.round(lgCarcour - lgg)), xc[0] + 3, yc[0] - 1, textPaint3);

            // affiche la profondeur en Z coupe
            if (carcour.getCarType() == DataType.RUN) {
                // le Y de haut et bas de la verticale
                recpath = new Path();
                recpath.moveTo(xc[0], yc2[0]);
                recpath.lineTo(xc[1], yc2[1]);
                canvas.drawPath(recpath, carPaintBord);
                // Depth at the cut is the sediment top plus the length left of the cut, for
                // example 120 + 35 = 155 cm.
                canvas.drawText(String.format("%d cm", Math.round(carcour.getCarZTopSedi() + lgCarcour * pcentCar)), xc[0], yc2[0] - 1, textPaint5);
            }

            // le trait de section pour chaque découpe
            if (MainActivity.lDecoupesOfRun2Cut.size() > 0) {
                for (int i=0 ; i<MainActivity.lDecoupesOfRun2Cut.size() ; i++) {
                    // la longueur de la section
                    int lgsec = (int) MainActivity.lDecoupesOfRun2Cut.get(i).getLg();

                    // getZCoupe is divided by the same length that scales the bar, so a cut at 70
                    // cm on a 140 cm run lands at the middle.
                    float pc = MainActivity.lDecoupesOfRun2Cut.get(i).getZCoupe()/lgCarcour;
                    float[] xr = new float[]{this.mContentRect.left + largCar * pc, this.mContentRect.left + largCar * pc};
                    float[] yr = new float[]{rLSedi.top, rLSedi.bottom};
                    // début découpe
                    if (i>0) {
                        Path cutpath = new Path();
                        cutpath.moveTo(xr[0], yr[0]);
                        cutpath.lineTo(xr[1], yr[1]);
                        canvas.drawPath(cutpath, cutPaint);
                        // position par rapport au run (départ) de la découpe
                        canvas.drawText(String.format("[%d]",Math.round(MainActivity.lDecoupesOfRun2Cut.get(i).getZCoupe())), xr[0], yr[1] + 17, textPaint4);

                        // démarque l'échantillon de découpe
                        if (MainActivity.lDecoupesOfRun2Cut.get(i-1).getCorepiece() != null ) {
                            // (CP) under a cut shows that the section ending there, which is the
                            // previous entry, already has a core piece.
                            canvas.drawText(String.format("(CP)",Math.round(MainActivity.lDecoupesOfRun2Cut.get(i-1).getZCoupe())), xr[0], yr[1] + 32, textPaint6);

                        }
                    }

                    // le milieu de la section
                    float x0 = this.mContentRect.left + largCar * pc;
                    // The label spans from this cut to the next one, or to the bar's right end for
                    // the last entry.
                    float x1;
                    // jusqu'à la découpe suivante ou la fin de la carotte
                    if (i < MainActivity.lDecoupesOfRun2Cut.size()-1)
                        x1 = this.mContentRect.left + MainActivity.lDecoupesOfRun2Cut.get(i+1).getZCoupe()/lgCarcour * largCar;
                    else
                        x1 = this.mContentRect.left + largCar;

                    // Section name from CutRunActivity.calcSectionName for index i, followed by
                    // the length from getLg truncated to whole cm.
                    String section = CutRunActivity.calcSectionName(i) + " [" + lgsec + " cm]";
                    // Drawn at the midpoint of the span shifted 30 px left, and 32 px above the
                    // bar's bottom edge.
                    canvas.drawText(section, (x1-x0)/2f+x0-30, yr[1] -32, textPaint3);
                }
            }

            // Next row, for the runs of the following hole: 75 + 48 px below the top of the
            // current row.
            entreCar += cardiam + 48;

            // Les carottes en recouvrement du trou suivant
            if (carcour.getCarType() == DataType.RUN) {
                drawRecoveryRuns(canvas, carcour.getCarLSedi(), carcour.getCarZTopSedi(), carcour.getCarZBottomSedi(), carcour.getCarTrou() + 1, entreCar);
            }


                // lignes supplémentaires pour les caps
                if (carcour.getCarType() == DataType.RUN) {
                    // The depth axis runs between the inner edges of the two caps, with 6 px end
                    // ticks; the sediment top and bottom depths are written at its ends.
                    float[] xp = new float[]{this.mContentRect.left + CAPTOP, this.mContentRect.left + CAPTOP, this.mContentRect.right - CAPBOT, this.mContentRect.right - CAPBOT};
                    float[] yp = new float[]{this.mContentRect.top + 18, this.mContentRect.top + 24, this.mContentRect.top + 24, this.mContentRect.top + 18};
                    Path profpath = new Path();
                    profpath.moveTo(xp[0], yp[0]);
                    profpath.lineTo(xp[1], yp[1]);
                    profpath.lineTo(xp[2], yp[2]);
                    profpath.lineTo(xp[3], yp[3]);
                    canvas.drawPath(profpath, carPaintBord);
                    // profondeur du haut et du bas du sédiment
                    canvas.drawText(String.format("%d", Math.round(carcour.getCarZTopSedi())), xp[0], yp[0]-1, textPaint5);
                    canvas.drawText("Approximate Depth (cm) [Exact length of caps is unknown]", xp[0] + (xp[3] - xp[0]) / 2, yp[0]-17, textPaint5);
                    canvas.drawText(String.format("%d",Math.round(carcour.getCarZBottomSedi())), xp[3], yp[0]-1, textPaint5);
                }
        }
    }

    /**
     * Draws, in one row at offset encart, each RUN of hole troucour that overlaps the sediment
     * range zTopCour to bot of the current run. Each case builds an outline whose sides are
     * stroked only where the run ends inside that range, so an open side shows the run continues
     * beyond it. A carotte that matches none of the cases draws nothing.
     */
    private void drawRecoveryRuns(Canvas canvas, float lsedi, float zTopCour, float bot, int troucour, float encart) {
        int mContentRectLeft = this.mContentRect.left + CAPTOP;
        int mContentRectRight = this.mContentRect.right - CAPBOT;
        // Converts cm to px across the span between the caps: (600 − 8 − 12) / 145 cm gives 4 px
        // per cm, so a run starting 20 cm deeper starts 80 px to the right of the top cap.
        float deltaX = (mContentRectRight - mContentRectLeft)/lsedi;

        //  recherche les carottes en recouvrement
        for (Carotte car : MainActivity.longCar2Cut.getlCarottes()) {
            int suppX = 0;
            RectF rlsedi = null;
            Path recpath = null;
            if (car.getCarType() == DataType.RUN && car.getCarTrou() == troucour) {
                // Entirely inside the range: a closed rectangle outline.
                if (car.getCarZTopSedi() > zTopCour && car.getCarZBottomSedi() < bot) {
                    // Clamped to the cap edges, so a run that reaches past the current one is
                    // never drawn outside the axis span.
                    float left = Math.max(mContentRectLeft, mContentRectLeft + (car.getCarZTopSedi() - zTopCour) * deltaX);
                    float right = Math.min(mContentRectLeft + (car.getCarZBottomSedi() - zTopCour) * deltaX, mContentRectRight);
                    rlsedi = new RectF(left, this.mContentRect.top + encart, right, this.mContentRect.top + encart + cardiam);
                    float x[] = new float[]{rlsedi.left, rlsedi.right, rlsedi.right, rlsedi.left};
                    float y[] = new float[]{rlsedi.top, rlsedi.top, rlsedi.bottom, rlsedi.bottom};
                    recpath = new Path();
                    recpath.moveTo(x[0], y[0]);
                    recpath.lineTo(x[1], y[1]);
                    recpath.lineTo(x[2], y[2]);
                    recpath.lineTo(x[3], y[3]);
                    recpath.lineTo(x[0], y[0]);
                } else if (car.getCarZTopSedi() < zTopCour && car.getCarZBottomSedi() > bot) {
                    float left = Math.max(mContentRectLeft, mContentRectLeft + (car.getCarZTopSedi() - zTopCour) * deltaX);
                    float right = Math.min(mContentRectLeft + (car.getCarZBottomSedi() - zTopCour) * deltaX, mContentRectRight);
                    rlsedi = new RectF(left, this.mContentRect.top + encart, right, this.mContentRect.top + encart + cardiam);
                    float x[] = new float[]{rlsedi.left, rlsedi.right};
                    float y[] = new float[]{rlsedi.top, rlsedi.bottom};
                    recpath = new Path();
                    recpath.moveTo(x[0], y[0]);
                    recpath.lineTo(x[1], y[0]);
                    recpath.moveTo(x[0], y[1]);
                    recpath.lineTo(x[1], y[1]);
                    // décale le nom de la carotte vers la droite
                    suppX = 5;
                } else if (car.getCarZTopSedi() > zTopCour && car.getCarZTopSedi() < bot) {
                    float left = Math.max(mContentRectLeft, mContentRectLeft + (car.getCarZTopSedi() - zTopCour) * deltaX);
                    float right = Math.min(mContentRectLeft + (car.getCarZBottomSedi() - zTopCour) * deltaX, mContentRectRight);
                    rlsedi = new RectF(left, this.mContentRect.top + encart, right, this.mContentRect.top + encart + cardiam);
                    float x[] = new float[]{rlsedi.right, rlsedi.left, rlsedi.left, rlsedi.right};
                    float y[] = new float[]{rlsedi.top, rlsedi.top, rlsedi.bottom, rlsedi.bottom};
                    recpath = new Path();
                    recpath.moveTo(x[0], y[0]);
                    recpath.lineTo(x[1], y[1]);
                    recpath.lineTo(x[2], y[2]);
                    recpath.lineTo(x[3], y[3]);
                } else if (car.getCarZBottomSedi() > zTopCour && car.getCarZBottomSedi() < bot) {
                    float left = Math.max(mContentRectLeft, mContentRectLeft + (car.getCarZTopSedi() - zTopCour) * deltaX);
                    float right = Math.min(mContentRectLeft + (car.getCarZBottomSedi() - zTopCour) * deltaX, mContentRectRight);
                    rlsedi = new RectF(left, this.mContentRect.top + encart, right, this.mContentRect.top + encart + cardiam);
                    float x[] = new float[]{rlsedi.left, rlsedi.right, rlsedi.right, rlsedi.left};
                    float y[] = new float[]{rlsedi.top, rlsedi.top, rlsedi.bottom, rlsedi.bottom};
                    recpath = new Path();
                    recpath.moveTo(x[0], y[0]);
                    recpath.lineTo(x[1], y[1]);
                    recpath.lineTo(x[2], y[2]);
                    recpath.lineTo(x[3], y[3]);
                } else if (car.getCarZTopSedi() == zTopCour || car.getCarZBottomSedi() == bot) {
                    float left = Math.max(mContentRectLeft, mContentRectLeft + (car.getCarZTopSedi() - zTopCour) * deltaX);
                    float right = Math.min(mContentRectLeft + (car.getCarZBottomSedi() - zTopCour) * deltaX, mContentRectRight);
                    rlsedi = new RectF(left, this.mContentRect.top + encart, right, this.mContentRect.top + encart + cardiam);
                    float x[] = new float[]{rlsedi.left, rlsedi.right, rlsedi.right, rlsedi.left};
                    float y[] = new float[]{rlsedi.top, rlsedi.top, rlsedi.bottom, rlsedi.bottom};
                    recpath = new Path();
                    recpath.moveTo(x[0], y[0]);
                    recpath.lineTo(x[1], y[1]);
                    recpath.moveTo(x[2], y[2]);
                    recpath.lineTo(x[3], y[3]);
                }

            }
            if (rlsedi != null) {
                canvas.drawRect(rlsedi, carPaint2);
                canvas.drawPath(recpath, carPaintBord);
                // The run name sits 10 px (plus suppX) from the box's left edge and a little below
                // mid-height, at 75 / 1.7 ≈ 44 px.
                canvas.drawText(car.getNomCarotte(), rlsedi.left + 10 + suppX, rlsedi.top + cardiam / 1.7f, textPaint);
                // les section enfant
                if (car.hasSections()) {
                    for (int k = 0; k < car.getlSections().size(); k++) {
                        // S'il y a des sections non découpées dans cette carotte
                        if (car.getlSections().get(k).getCarZBottomSedi() < car.getCarZBottomSedi()) {
                            drawRecoverySection(canvas, car, zTopCour, car.getlSections().get(k), rlsedi, deltaX);
                        }
                    }
                }
            }
        }
    }


    /**
     * Draws a dashed vertical line at the section's bottom depth, mapped with the same cap offset
     * and deltaX as its parent run. Math.max with −1 together with the x > 0 test skips a boundary
     * at or left of the view's left edge.
     */
    private void drawRecoverySection(Canvas canvas, Carotte car, float zTopCour, Carotte carsec, RectF rlsedi, float deltaX) {
        float x = Math.max(-1f, (this.mContentRect.left + CAPTOP + (carsec.getCarZBottomSedi()- zTopCour)*deltaX));
        float[] y = new float[]{rlsedi.top, rlsedi.bottom};

        if (x > 0f) {
            Path secpath = new Path();
            secpath.moveTo(x, y[0]);
            secpath.lineTo(x, y[1]);
            canvas.drawPath(secpath, secPaint);
        }
    }
}
