/*
 * Draws an editable five-point sleep temperature curve over a time axis and lets the user drag its
 * points. initView loads temperatures and times through RMSleepCurveTool and spaces five axis
 * ticks evenly between the curve's start and stop. onDraw turns those values into screen positions
 * and caches the row height, pixels per minute and point coordinates that touch handling then
 * reuses, so a draw must happen before touches work. A press selects the nearest drawn point; a
 * move changes its temperature by row and, for inner points only, its time between its neighbours,
 * then redraws and reports to an OnPointChangeListener. getAcSleepPointList returns the edited
 * values as point records.
 */
package cn.com.fennetec.smartplus.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import cn.com.broadlink.blirdaconlib.BLIrdaConProduct;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.rm.RMSleepCurveTool;
import cn.com.fennetec.smartplus.db.data.AcSleepCurve;
import cn.com.fennetec.smartplus.db.data.AcSleepCurvePointInfo;

import java.math.BigDecimal;
import java.util.ArrayList;

public class DragLineGraph extends View {
    private BLIrdaConProduct mBLIrdaConProduct;

    private AcSleepCurve mAcSleepCurve;

    //mAcSleepCurve round data and value
    private final int POINT_CNT = 5;
    /**
     * Temperature of each of the five points in Celsius; a value equal to MIN is shown as the off
     * state.
     */
    private int[] pointsTemp = {25, 25, 25, 25, 25};
    /**
     * Hour and minute of each point, as minute-of-day pairs; later points may fall after midnight
     * and are unwrapped against point 0 when positioned.
     */
    private int[] pointsHour = {22, 0, 2, 4, 6};
    private int[] pointsMin = {0, 0, 0, 0, 0};

    //axis data
    private int[] axis_x = {22 * 60, 0, 2 * 60, 4 * 60, 6 * 60};
    /**
     * Minutes between neighbouring ticks, so the axis spans step * 4 minutes in total.
     */
    private float step = 120;        //The sampling interval is in minutes

    //touch data
    private float cachedX = -1;
    private float cachedY = -1;
    private final int Threshold = 3;
    /**
     * Index of the selected point, set on ACTION_DOWN; it picks which point draws highlighted and
     * carries the popup.
     */
    private int mIndex = 0;

    //paint
    private static float mDensity;
    /**
     * Pixels per minute on the time axis, computed in onDraw; until the first draw it is 0, so
     * getX returns mLeftWidth for every point.
     */
    private float density;
    private Paint paintBg;
    private Paint paintLine;
    private Paint paintPoint;
    private TextPaint paintText;
    private TextPaint paintOff;

    private int perPointWidth;

    private Path path;
    /**
     * Height of one temperature row in pixels, set in onDraw and reused by touch handling to map y
     * to a temperature.
     */
    private int mPerHeight;
    /**
     * Screen positions of the five points, rebuilt on every draw and read by getPointIndex to find
     * the touched point.
     */
    private Point[] mPoints;

    /**
     * Left margin holding the temperature labels; x = mLeftWidth is time zero of the curve.
     */
    private int mLeftWidth;
    private int mRightWidth = 25;

    private NinePatchDrawable popup_1;
    private NinePatchDrawable popup_2;

    private Drawable selectedPoint;
    private Drawable common_point;

    private int pointRadius = 12;

    private int mTextSize = 10; //dip
    private int mTimeTextSize = 12; //dip
    private int mTemTextSize = 20; //dip

    private int mHLineWidth = 30;   //dip

    private int mTextPadding = 3;   //dip

    private int mPopupWidth = 60;  //dip
    private int mPopupHeigh = 70;  //dip

    private Path mPathDashline;
    private PathEffect mDashlineEffect = new DashPathEffect(
            new float[]{5, 5, 5, 5}, 1);

    private int mOffTextSize = 15;  //dip
    private int MAX = 30;   //max temperature
    /**
     * One below the product minimum after initView; that extra bottom row is the off position of a
     * point.
     */
    private int MIN = 15;

    private boolean isUseFahrenheit = false;


    /**
     * Expects parseSleepCurveToPoint to return at least five points, of which the first five are
     * copied. The step is the start-to-stop span divided by four, unwrapping across midnight:
     * start 22:00 (1320) and stop 06:00 (360) give (360 - 1320 + 1440) / 4 = 120 minutes.
     */
    public void initView(AcSleepCurve mAcSleepCurve, BLIrdaConProduct mBLIrdaConProduct){
        this.mAcSleepCurve = mAcSleepCurve;
        this.mBLIrdaConProduct = mBLIrdaConProduct;
        MAX = mBLIrdaConProduct.max_temperature;
        // The row below the lowest real temperature stands for off, so a dragged point can reach
        // one step past the product minimum.
        MIN = mBLIrdaConProduct.min_temperature - 1;

        ArrayList<AcSleepCurvePointInfo> mAcSleepCurvePointInfos = RMSleepCurveTool
                .parseSleepCurveToPoint(mAcSleepCurve);
        for(int i = 0; i < POINT_CNT; ++i){
            pointsTemp[i] = mAcSleepCurvePointInfos.get(i).tem;
            pointsHour[i] = mAcSleepCurvePointInfos.get(i).hour;
            pointsMin[i]  = mAcSleepCurvePointInfos.get(i).min;
        }
        int startTime = mAcSleepCurve.getHourStart()*60+mAcSleepCurve.getMinStart();
        int stopTime = mAcSleepCurve.getHourStop()*60+mAcSleepCurve.getMinStop();

        if(startTime < stopTime){
            step = (float)(stopTime - startTime) / (axis_x.length - 1);
        }else{
            step =  (float)(stopTime - startTime + 24*60) / (axis_x.length - 1);
        }

        // Each tick is the first point's time plus i * step, wrapped into one day: with 22:00 and
        // step 120, 1320 + 120 = 1440 wraps to 0, so the labels read 22:00, 00:00, 02:00, 04:00,
        // 06:00.
        for(int i = 0; i < axis_x.length; ++i) {
            axis_x[i] = (int) (pointsHour[0] * 60 + pointsMin[0] + i * step >= 24 * 60 ? pointsHour[0]
                    * 60
                    + pointsMin[0] + i * step - 24 * 60 : pointsHour[0] * 60 + pointsMin[0] + i * step);
        }
        invalidate();
    }

    /**
     * Re-parses the stored curve for fresh records and overwrites their first five entries with
     * the current edited temperatures and times.
     */
    public ArrayList<AcSleepCurvePointInfo> getAcSleepPointList(){
        ArrayList<AcSleepCurvePointInfo> mAcSleepCurvePointInfos = RMSleepCurveTool
                .parseSleepCurveToPoint(mAcSleepCurve);
        for(int i = 0; i < POINT_CNT; ++i){
            mAcSleepCurvePointInfos.get(i).tem = pointsTemp[i];
            mAcSleepCurvePointInfos.get(i).hour = pointsHour[i];
            mAcSleepCurvePointInfos.get(i).min  = pointsMin[i];
        }
        return mAcSleepCurvePointInfos;
    }

    private String getTimeStr(int time) {
        return String.format("%02d:%02d", time / 60, time % 60);
    }

    /**
     * Maps a point's time to x by counting minutes from point 0. For point 0 at 22:00 and this
     * point at 02:00, delX = 120 - 1320 = -1200, unwrapped to 240, then scaled by density and
     * rounded.
     */
    private int getX(int i) {
        int delX = pointsHour[i] * 60 + pointsMin[i] - pointsHour[0] * 60 - pointsMin[0];
        // points after midnight wrap into the next day
        if (delX < 0) {
            delX += 24 * 60;
        }
        return (int) (mLeftWidth + delX * density + 0.5);
    }

    /**
     * Inverse of getX: converts x back to minutes after point 0, adds point 0's time and wraps
     * hours past 24. With density 0.833 and x - mLeftWidth = 200, that is 240 minutes, and 1320 +
     * 240 = 1560 gives 02:00.
     */
    private void getPointTime(int x, int i) {
        int time = (int) ((x - mLeftWidth) / density + 0.5 + pointsHour[0] * 60 + pointsMin[0]);
        pointsHour[i] = time / 60 < 24 ? time / 60 : (time / 60) - 24;
        pointsMin[i] = time % 60;
    }

    /**
     * Allows a time change only for inner points, and only if x stays more than one minute's width
     * away from both neighbours and the resulting time lies strictly between their times. With
     * neighbours 23:00 (1380) and 01:00 (60), j becomes 1500 and 00:30 becomes 1470, so it passes.
     */
    private boolean checkPonitLoc(int x) {
        if (mIndex == 0 || mIndex == 4) {
            return false;
        }

        if (x - getX(mIndex - 1) <= density || getX(mIndex + 1) - x <= density) {
            return false;
        }
        int time = (int) ((x - mLeftWidth) / density + pointsHour[0] * 60 + pointsMin[0]);
        if (time > 24 * 60 * 1) {
            time -= 24 * 60;
        }
        int i = pointsHour[mIndex - 1] * 60 + pointsMin[mIndex - 1];
        int j = pointsHour[mIndex + 1] * 60 + pointsMin[mIndex + 1];
        // When the next neighbour is past midnight, both it and any candidate earlier than the
        // previous neighbour get a day added so the comparison runs on one continuous scale.
        if (j < i) {
            j += 24 * 60;
            if (time < i) {
                time += 24 * 60;
            }
        }
        if (time <= i || time >= j) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Receives the selected point's index and its new temperature and time after each reported
     * move.
     */
    public interface OnPointChangeListener {
        public void onChange(int index, int tem, int hour, int min);
    }

    private OnPointChangeListener mChangeListener;

    public DragLineGraph(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public DragLineGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DragLineGraph(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        mDensity = dm.density;
        mTextSize = dip2px(context, mTextSize);
        mTemTextSize = dip2px(context, mTemTextSize);
        mTimeTextSize = dip2px(context, mTimeTextSize);
        mHLineWidth = dip2px(context, mHLineWidth);
        mTextPadding = dip2px(context, mTextPadding);
        pointRadius = dip2px(context, pointRadius);
        // Left margin fits the temperature label text, its padding and a fixed extra width, all in
        // pixels after conversion.
        mLeftWidth = mTextSize + mTextPadding + mHLineWidth;

        mPopupHeigh = dip2px(context, mPopupHeigh);
        mPopupWidth = dip2px(context, mPopupWidth);
        mRightWidth = dip2px(context, mRightWidth);
        mOffTextSize = dip2px(context, mOffTextSize);


        /* 温度字与时间字 */
        paintText = new TextPaint();
        paintText.setAntiAlias(true);
        paintText.setStrokeWidth(1);
        paintText.setColor(getResources().getColor(R.color.ac_sleep_toggle));
        paintText.setTextSize(mTextSize);
        /* 画线 */
        paintLine = new Paint();
        paintLine.setAntiAlias(true);
        paintLine.setStyle(Paint.Style.STROKE);
        paintLine.setStrokeWidth(2);
        paintLine.setColor(getResources().getColor(R.color.ac_sleep_toggle));
        /* 填充区域 */
        paintBg = new Paint();
        paintBg.setAntiAlias(true);
        paintBg.setStyle(Paint.Style.FILL);
        /* Off字 */
        paintOff = new TextPaint();
        paintOff.setAntiAlias(true);
        paintOff.setStrokeWidth(1);
        paintOff.setColor(getResources().getColor(R.color.ac_sleep_off));
        paintOff.setTextSize(mOffTextSize);

        mPoints = new Point[POINT_CNT];

        popup_1 = (NinePatchDrawable) getResources().getDrawable(
                R.drawable.ac_sleep_information_down);
        popup_2 = (NinePatchDrawable) getResources().getDrawable(
                R.drawable.ac_sleep_information_up);
        selectedPoint = getResources().getDrawable(R.drawable.ac_sleep_slider2);
        common_point = getResources().getDrawable(R.drawable.ac_sleep_slider);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        Log.i("debug", "onDraw");
        int w = this.getWidth();
        int h = this.getHeight();
        // The height holds MAX - MIN + 3 rows: one row per temperature from MAX down to MIN, plus
        // room for the OFF label and the time labels below.
        mPerHeight = h / (MAX + 3 - MIN);
        // Bottom of the plot, the y of a point at MIN (off); the dashed tick lines end here.
        int heightEnd = mPerHeight * (MAX + 1 - MIN);

        int timeWidth = (int) Layout.getDesiredWidth("00:00", paintText);
        int per_width = (w - mLeftWidth - mRightWidth) / (axis_x.length - 1);
        // Pixels per minute: the plot width divided by the minutes the axis spans, e.g. 400 px
        // over 4 * 120 minutes is about 0.833.
        density = (w - mLeftWidth - mRightWidth)
                / (float) (step * (axis_x.length - 1));
        // Equals per_width, so mLeftWidth + perPointWidth * 4 below is the last tick's x.
        perPointWidth = (pointsTemp.length - 1) * per_width / 4;

        /* 画温度与竖线还有时间 */
        paintText.setColor(getResources().getColor(R.color.ac_sleep_toggle));
        // A quarter of the font height is added to each label's baseline so the text sits roughly
        // centred on its row.
        int fontheight = getFontHeight(mTextSize) / 4;
        canvas.drawText("OFF", 0, mPerHeight * (MAX - MIN + 1.5f),
                paintOff);
        int i = 0;
        // Row i + 1 carries temperature MAX - i, the same y a point of that temperature gets, so
        // labels run from MAX down to MIN + 1.
        for (i = 0; i < MAX - MIN; i++) {
            if (isUseFahrenheit) {
                canvas.drawText(
                        String.format(" %s°", new BigDecimal(32 + (MAX - i) * 1.8f).setScale(0, BigDecimal.ROUND_HALF_UP)),
                        0, mPerHeight * (i + 1) + fontheight, paintText);
            } else {
                canvas.drawText(String.format(" %d°", MAX - i), 0, mPerHeight
                        * (i + 1) + fontheight, paintText);
            }
        }
        mPathDashline = new Path();
        /* 画虚线 */
        for (i = 0; i < axis_x.length; i++) {
            mPathDashline.moveTo(mLeftWidth + per_width * i, mPerHeight);
            mPathDashline.lineTo(mLeftWidth + per_width * i, heightEnd);
            paintLine.setPathEffect(mDashlineEffect);
            canvas.drawPath(mPathDashline, paintLine);
        }
        paintText.setTextSize(mTextSize);
        paintText.setColor(getResources().getColor(R.color.ac_sleep_toggle));

        for (i = 0; i < axis_x.length; i++) {
            canvas.drawText(getTimeStr(axis_x[i]), mLeftWidth + per_width * i
                    - timeWidth / 2, mPerHeight * (MAX - MIN + 2.5f),
                    paintText);
        }
        /* 画点 */
        for (i = 0; i < POINT_CNT; i++) {
            mPoints[i] = new Point();
            mPoints[i].x = getX(i);
            // Temperature MAX lands on row 1 (y = mPerHeight) and MIN on heightEnd, matching the
            // label rows.
            mPoints[i].y = mPerHeight * (MAX + 1 - pointsTemp[i]);
        }

        /* 画线 */
        path = new Path();
        path.moveTo(mPoints[0].x, mPoints[0].y);
        for (i = 0; i < POINT_CNT; i++) {
            path.lineTo(mPoints[i].x, mPoints[i].y);
        }
        paintLine.setPathEffect(null);
        canvas.drawPath(path, paintLine);

        /* 填充区域 */
        Path del = new Path();
        del.moveTo(mPoints[0].x, mPoints[0].y);
        for (i = 0; i < POINT_CNT; i++) {
            del.lineTo(mPoints[i].x, mPoints[i].y);
        }
        del.lineTo(mLeftWidth + perPointWidth * 4, h - mPerHeight);
        del.lineTo(mLeftWidth, h - mPerHeight);
        del.close();

        int color_UP = 0x77FFFFFF;
        int color_DOWN = 0x00FFFFFF;
        int colors[] = {color_UP, color_DOWN};
        // Vertical gradient across the whole view height, shared by the fill on every draw.
        LinearGradient mLinearGradient = new LinearGradient(0, 0, 0, h,
                colors, null, Shader.TileMode.REPEAT);
        paintBg.setShader(mLinearGradient);

        canvas.drawPath(del, paintBg);

        /* 各点 */
        for (i = 0; i < POINT_CNT; i++) {
            // Both drawables get the same square bounds of pointRadius around the point; only the
            // one matching the selection is drawn.
            selectedPoint.setBounds(mPoints[i].x - pointRadius, mPoints[i].y
                    - pointRadius, mPoints[i].x + pointRadius, mPoints[i].y
                    + pointRadius);
            common_point.setBounds(mPoints[i].x - pointRadius, mPoints[i].y
                    - pointRadius, mPoints[i].x + pointRadius, mPoints[i].y
                    + pointRadius);
            if (mIndex == i) {
                selectedPoint.draw(canvas);
            } else {
                // 显示普通的点label
                common_point.draw(canvas);
            }
        }

        /* 当前座标上的白框和字 */
        paintText.setColor(Color.WHITE);
        paintText.setTextSize(mTemTextSize);
        // Left offset of the popup text from the point, changed to 25 for the first point and 55
        // for the last, where the popup is shifted right or left.
        int h2 = 40;
        // Temperatures under 28 place the popup above the point (popup_2); higher ones place it
        // below (popup_1).
        if (pointsTemp[mIndex] < 28) {
            if (mIndex == 0) {
                // For the first point the popup spans two fifths left and three fifths right of
                // the point; for the last point the split is reversed.
                popup_2.setBounds(mPoints[mIndex].x - mPopupWidth * 2 / 5,
                        mPoints[mIndex].y - mPopupHeigh, mPoints[mIndex].x
                                + mPopupWidth * 3 / 5, mPoints[mIndex].y - pointRadius
                                - 6);
                h2 = 25;
            } else if (mIndex == 4) {
                popup_2.setBounds(mPoints[mIndex].x - mPopupWidth * 3 / 5,
                        mPoints[mIndex].y - mPopupHeigh, mPoints[mIndex].x
                                + mPopupWidth * 2 / 5, mPoints[mIndex].y - pointRadius
                                - 6);
                h2 = 55;
            } else {
                popup_2.setBounds(mPoints[mIndex].x - mPopupWidth / 2,
                        mPoints[mIndex].y - mPopupHeigh, mPoints[mIndex].x
                                + mPopupWidth / 2, mPoints[mIndex].y - pointRadius
                                - 6);
            }

            popup_2.draw(canvas);

            // A point at MIN shows the off string in place of a temperature.
            if (pointsTemp[mIndex] == MIN) {
                canvas.drawText(getContext().getString(R.string.str_rm_ac_sleep_off), mPoints[mIndex].x - h2, mPoints[mIndex].y
                        - mPopupHeigh * 4 / 6, paintText);
            } else if (isUseFahrenheit) {
                canvas.drawText(String.format("%s℉", new BigDecimal(32.0 + pointsTemp[mIndex] * 1.8).setScale(0, BigDecimal.ROUND_HALF_UP)),
                        mPoints[mIndex].x - h2, mPoints[mIndex].y - mPopupHeigh * 4 / 6, paintText);
            } else {
                canvas.drawText(String.format("%d℃", pointsTemp[mIndex]), mPoints[mIndex].x - h2, mPoints[mIndex].y - mPopupHeigh * 4 / 6, paintText);
            }
            paintText.setTextSize(mTimeTextSize);
            canvas.drawText(String.format("%02d:%02d",
                    pointsHour[mIndex], pointsMin[mIndex]), mPoints[mIndex].x
                    - h2, mPoints[mIndex].y - mPopupHeigh * 4 / 9, paintText);
        } else {
            if (mIndex == 0) {
                popup_1.setBounds(mPoints[mIndex].x - mPopupWidth * 2 / 5,
                        mPoints[mIndex].y + pointRadius + 6, mPoints[mIndex].x
                                + mPopupWidth * 3 / 5, mPoints[mIndex].y + mPopupHeigh);
                h2 = 25;
            } else if (mIndex == 4) {
                popup_1.setBounds(mPoints[mIndex].x - mPopupWidth * 3 / 5,
                        mPoints[mIndex].y + pointRadius + 6, mPoints[mIndex].x
                                + mPopupWidth * 2 / 5, mPoints[mIndex].y + mPopupHeigh);
                h2 = 55;
            } else {
                popup_1.setBounds(mPoints[mIndex].x - mPopupWidth / 2,
                        mPoints[mIndex].y + pointRadius + 6, mPoints[mIndex].x
                                + mPopupWidth / 2, mPoints[mIndex].y + mPopupHeigh);
            }
            popup_1.draw(canvas);

            if (pointsTemp[mIndex] == MIN) {
                canvas.drawText(getContext().getString(R.string.str_rm_ac_sleep_off), mPoints[mIndex].x - h2, mPoints[mIndex].y
                        + mPopupHeigh * 4 / 6, paintText);
            } else if (isUseFahrenheit) {
                canvas.drawText(String.format("%s℉", new BigDecimal(32.0 + pointsTemp[mIndex] * 1.8).setScale(0, BigDecimal.ROUND_HALF_UP)),
                        mPoints[mIndex].x - h2, mPoints[mIndex].y
                                + mPopupHeigh * 4 / 6, paintText);
            } else {
                canvas.drawText(String.format("%d℃", pointsTemp[mIndex]), mPoints[mIndex].x
                                - h2, mPoints[mIndex].y + mPopupHeigh * 4 / 6,
                        paintText);
            }
            paintText.setTextSize(mTimeTextSize);
            canvas.drawText(String.format("%02d:%02d",
                    pointsHour[mIndex], pointsMin[mIndex]), mPoints[mIndex].x
                    - h2, mPoints[mIndex].y + mPopupHeigh * 8 / 9, paintText);
        }


        canvas.restore();
    }

    /**
     * Always returns true so the view keeps receiving the rest of the gesture after ACTION_DOWN.
     */
    public boolean onTouchEvent(MotionEvent event) {
        Point p = new Point();
        if (cachedX < 0 || cachedY < 0) {
            cachedX = event.getX();
            cachedY = event.getY();
        }
        p.x = (int) event.getX();
        p.y = (int) event.getY();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // getPointIndex reads mPoints, so a press only works after onDraw has filled them.
            mIndex = getPointIndex(p);
            Log.i("debug", String.format("ACTION_DOWN: mindex = %d", mIndex));
        } else {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (mIndex != -1) {
                    // Maps y to a row with a half-row offset so each row owns the band centred on
                    // its line: with mPerHeight 20, y = 65 gives (65 - 10) / 20 = 2, i.e. MAX - 2,
                    // drawn at y = 60. The result is clamped to 0 through MAX - MIN, so the lowest
                    // reachable value is MIN (off).
                    int index = (int) ((p.y - mPerHeight * 0.5f) / mPerHeight);
                    if (index < 1) {
                        index = 0;
                    } else if (index > MAX - MIN) {
                        index = MAX - MIN;
                    }
                    pointsTemp[mIndex] = MAX - index;
                    // The temperature is always updated, while the time changes only if the new x
                    // passes checkPonitLoc; the end points therefore keep their times.
                    if (checkPonitLoc(p.x)) {
                        getPointTime(p.x, mIndex);
                        Log.i("debug", String.format("ACTION_MOVE: P.x = %d, 温度 = %d，时间 = %s", p.x, pointsTemp[mIndex],
                                String.format("%02d:%02d", pointsHour[mIndex], pointsMin[mIndex])));
                    }
                    cachedX = p.x;
                    cachedY = p.y;

                    // The cache has just been set to the current point, so the test runs against
                    // that updated position.
                    if(shouldReportMoveEvent(p))  // report only when needed
                    {
                        invalidate();
                        if (mChangeListener != null) {
                            mChangeListener.onChange(mIndex, pointsTemp[mIndex],
                                    pointsHour[mIndex], pointsMin[mIndex]);
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * True when x has moved more than 2 px to the right of the cached x, or the point lies within
     * Threshold pixels of the cached position.
     */
    private boolean shouldReportMoveEvent(Point p){
        return  (p.x-cachedX > 2) ||
                ((Math.pow(p.x-cachedX,2)+Math.pow(p.y-cachedY,2))<Math.pow(Threshold,2));
    }

    /**
     * Binary insertion sort in ascending order: each element's slot is found by binary search
     * among the sorted prefix, and larger elements shift up one place.
     */
    private void sort(double[] a) {
        for (int i = 0; i < a.length; i++) {
            double temp = a[i];
            int left = 0;
            int right = i - 1;
            int mid = 0;

            while (left <= right) {
                mid = (left + right) / 2;
                if (temp < a[mid]) {
                    right = mid - 1;
                } else {
                    left = mid + 1;
                }
            }
            for (int j = i - 1; j >= left; j--) {
                a[j + 1] = a[j];
            }
            if (left != i) {
                a[left] = temp;
            }
        }
    }

    /**
     * Returns the point nearest to p by squared distance; the sorted copy yields the minimum, and
     * scanning the unsorted distances returns the lowest index holding it, so ties pick the
     * earlier point.
     */
    private int getPointIndex(Point p) {
        double[] dis = new double[POINT_CNT];
        for (int i = 0; i < POINT_CNT; i++) {
            dis[i] = Math.pow(mPoints[i].x - p.x, 2)
                    + Math.pow(mPoints[i].y - p.y, 2);
        }
        double[] tdis = dis.clone();
        sort(tdis);
        int i = 0;
        for (; i < tdis.length; i++) {
            if (dis[i] == tdis[0]) {
                return i;
            }
        }
        return 0;
    }

    // 获得指定字体大小的高度
    public int getFontHeight(float fontSize) {
        Paint paint = new Paint();
        paint.setTextSize(fontSize);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Height from the top of the font to its descent, rounded up, plus 2 px of spacing.
        return (int) Math.ceil(fm.descent - fm.top) + 2;
    }

    public static int dip2px(Context context, float dpValue) {
        // Rounds to the nearest pixel; it reads the static mDensity, so it gives 0 for any value
        // until some instance has run init.
        return (int) (dpValue * mDensity + 0.5f);
    }

    public OnPointChangeListener getOnChangeListener() {
        return mChangeListener;
    }

    public void setOnChangeListener(OnPointChangeListener changeListener) {
        this.mChangeListener = changeListener;
    }

}
