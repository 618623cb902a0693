/*
 * Renders a week's timetable into one bitmap and can later save or share it as a JPEG. The
 * constructor measures the four text lines of every course and files each course into one of five
 * period rows for its weekday through WeekColumn and PeriodRow. It then sizes each row to its
 * tallest cell and each column to its widest, and draws the header band, grid lines, period labels
 * and course text onto shotBitmap. saveImage runs afterwards on a worker thread and uses
 * shotBitmap and context, both set by the constructor, to write the file, register it in the
 * gallery and notify the caller.
 */
package com.soldelix.gonggong.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.soldelix.gonggong.AppUtils;
import com.soldelix.gonggong.R;
import com.soldelix.gonggong.model.CourseItem;
import com.soldelix.gonggong.model.Timetable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CourseShot {
    private Bitmap shotBitmap;
    private Context context;
    public CourseShot(Context ctx, Timetable t) {
        this.context = ctx;
        // All dp sizes below are multiplied by the screen density; at density 2, margin becomes
        // 10px and the header band 80px.
        float d = ctx.getResources().getDisplayMetrics().density;
        Bitmap logoImg = ((BitmapDrawable)ctx.getResources().getDrawable(R.drawable.course_shot_logo)).getBitmap();
        float margin = 5 * d;
        // initHeight is used both as the height of the top weekday band and as the width of the
        // left period-label column.
        float width = 0, height = 0, initHeight = 40 * d, minPeriodHeight = 120 * d, minColumnWidth = 120 * d;
        Paint textTitle = new Paint();
        Paint textNum = new Paint();
        Paint textDay = new Paint();
        Paint textNormal = new Paint();
        Paint linePaint = new Paint();
        Paint bgPaint = new Paint();
        Paint logoPaint = new Paint();
        logoPaint.setAlpha(60);
        bgPaint.setColor(Color.parseColor("#119c9c9c"));
        linePaint.setStrokeWidth(2f);
        linePaint.setColor(Color.parseColor("#cc9c9c9c"));
        textTitle.setFakeBoldText(true);
        textTitle.setColor(ctx.getResources().getColor(R.color.colorGongGongCardTitleTextPrimary));
        textNum.setColor(ctx.getResources().getColor(R.color.colorGongGongCardTitleTextPrimary));
        textDay.setColor(ctx.getResources().getColor(R.color.colorGongGongCardTitleTextPrimary));
        textNormal.setColor(ctx.getResources().getColor(R.color.colorGongGongCardItemTextPrimary));
        textTitle.setTextSize(16 * d);
        textNum.setTextSize(16 * d);
        textDay.setTextSize(16 * d);
        textNum.setTextAlign(Paint.Align.CENTER);
        textNormal.setTextSize(14 * d);

        // Builds one column per weekday; getDay is called with 1 to 7, and each course is measured
        // with the same paints and strings used when drawing.
        WeekColumn[] wk = new WeekColumn[7];
        for (int i = 0; i < 7; i++) {
            wk[i] = new WeekColumn();
            ArrayList<CourseItem> courses = t.getDay(i + 1).getCourses();
            for (int j = 0; j < courses.size(); j++) {
                CourseItem c = courses.get(j);
                Rect bound = new Rect();
                String line = c.courseName;
                textTitle.getTextBounds(line, 0, line.length(), bound);
                // cMaxWidth ends as the widest of the four lines, and cHeight as the sum of each
                // line's height plus margin, plus a 10dp gap; four 15px lines at density 1 give
                // 4*(15+5)+10 = 90.
                float cMaxWidth = 0, cHeight = 0;
                if (cMaxWidth < bound.width()) {
                    cMaxWidth = bound.width();
                }
                cHeight += bound.height();
                cHeight += margin;
                // The four-space separator must match the drawn string exactly, or the measured
                // width will not fit the text that is drawn.
                line = c.teacher + "    " + c.weekString;
                textNormal.getTextBounds(line, 0, line.length(), bound);
                if (cMaxWidth < bound.width()) {
                    cMaxWidth = bound.width();
                }
                cHeight += bound.height();
                cHeight += margin;

                line = c.sectionStart + "-" + c.sectionEnd + "节" + " (" + c.sectionCount + "节" + ")";// period time
                textNormal.getTextBounds(line, 0, line.length(), bound);
                if (cMaxWidth < bound.width()) {
                    cMaxWidth = bound.width();
                }
                cHeight += bound.height();
                cHeight += margin;

                line = c.location;// place
                textNormal.getTextBounds(line, 0, line.length(), bound);
                if (cMaxWidth < bound.width()) {
                    cMaxWidth = bound.width();
                }
                cHeight += bound.height();
                cHeight += margin;
                cHeight += 10 * d;

                wk[i].addCourse(c, cMaxWidth, cHeight);
            }
        }
        // Each of the five rows is as tall as the largest stacked course height in that band
        // across all days, but at least 120dp. The ten margins added here are two per row,
        // matching the 2*margin step taken after each row when drawing.
        float[] rowHeight = new float[5];
        height += initHeight;
        height += margin * 10;
        for (int i = 0; i < rowHeight.length; i++) {
            rowHeight[i] = minPeriodHeight;
            for (int j = 0; j < wk.length; j++) {
                float p = wk[j].periods[i].totalHeight;
                if (rowHeight[i] < wk[j].periods[i].totalHeight) {
                    rowHeight[i] = p;
                }
            }
            height += rowHeight[i];
        }
        // Column widths are taken the same way, with 120dp as the floor; the fourteen margins are
        // two per day column, matching the x step after each column.
        float[] columnWidth = new float[7];
        width += initHeight;
        width += margin * 14;
        for (int i = 0; i < 7; i++) {
            columnWidth[i] = minColumnWidth;
            for (PeriodRow pr : wk[i].periods) {
                if (pr.maxWidth > columnWidth[i]) {
                    columnWidth[i] = pr.maxWidth;
                }
            }
            width += columnWidth[i];
        }
        // RGB_565 has no alpha channel, so the canvas is filled with opaque white first.
        shotBitmap = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(shotBitmap);
        canvas.drawARGB(255, 255, 255, 255);
        float x = margin + initHeight;
        // fontMetrics.top is negative, so texty is the baseline offset that puts the top of a line
        // of text at y = 0.
        float texty = 0 - textTitle.getFontMetrics().top;
        canvas.drawRect(0, 0, width, initHeight, bgPaint);
        canvas.drawLine(initHeight, 0, initHeight, height, linePaint);
        canvas.drawLine(0, initHeight, width, initHeight, linePaint);
        // The faint logo, at alpha 60, sits 30dp from the right edge and initHeight up from the
        // bottom.
        canvas.drawBitmap(logoImg, width-logoImg.getWidth()-30*d, height-logoImg.getHeight()-initHeight, logoPaint);
        // const var in canvas
        float yFix = 0;
        // md1 nudges the weekday names down inside the header band; md2 is the x-centre of the
        // period labels, because textNum is centre-aligned.
        float md1 = 11*d;
        float md2 = 20*d;
        for (int i = 0; i < 7; i++) {
            PeriodRow[] weekPRow = wk[i].periods;
            String numStr = "周" + AppUtils.weekdayName(i+1);
            canvas.drawText(numStr, 0, numStr.length(), x, yFix+texty + md1, textDay);
            float y = yFix+texty + initHeight + margin;
            for (int j = 0; j < weekPRow.length; j++) {
                // Row shading, period labels and horizontal separators span the full width, so
                // they are drawn only while the first column is processed. Shading falls on rows 1
                // and 3 only.
                if (i == 0) {
                    if (j > 0 && j % 2 == 1) {
                        canvas.drawRect(0, y-texty-margin, width, y-texty+margin+rowHeight[j], bgPaint);
                    }
                    for (int k = 0; k < weekPRow[j].labels.length; k++) {
                        // The labels are stacked vertically 20dp apart; row 0 draws "第", "1", "2",
                        // "节".
                        canvas.drawText(weekPRow[j].labels[k], 0, weekPRow[j].labels[k].length(), md2 , y + k*20*d, textNum);
                    }
                }
                ArrayList<CourseItem> courses = weekPRow[j].courses;
                // py walks the same per-line steps as the measuring pass, so the drawn stack uses
                // exactly the height that was reserved in totalHeight.
                float py = 0;
                for (int k = 0; k < courses.size(); k++) {
                    CourseItem c = courses.get(k);
                    Rect bounds = new Rect();
                    String line = c.courseName;
                    canvas.drawText(line, x, y + py, textTitle);
                    textTitle.getTextBounds(line, 0, line.length(), bounds);
                    py += bounds.height() + margin;
                    line = c.teacher + "    " + c.weekString;
                    canvas.drawText(line, x, y + py, textNormal);
                    textNormal.getTextBounds(line, 0, line.length(), bounds);
                    py += bounds.height() + margin;

                    line = c.sectionStart + "-" + c.sectionEnd + "节" + " (" + c.sectionCount + "节" + ")";// period time
                    canvas.drawText(line, x, y + py, textNormal);
                    textNormal.getTextBounds(line, 0, line.length(), bounds);
                    py += bounds.height() + margin;

                    line = c.location;// place
                    canvas.drawText(line, x, y + py, textNormal);
                    textNormal.getTextBounds(line, 0, line.length(), bounds);
                    py += bounds.height() + margin;

                    py += 10 * d;
                }
                // Moves down by the row height plus one margin above and one below; the separator
                // is then drawn just above the next row's text.
                y += rowHeight[j] + margin*2;
                if (i == 0) {
                    canvas.drawLine(0, y-texty-margin, width, y-texty-margin, linePaint);
                }
            }
            // Moves right past the column and its two margins, then draws the vertical divider in
            // the middle of the gap.
            x += columnWidth[i]+margin*2;
            canvas.drawLine(x-margin, 0, x-margin, height, linePaint);
        }
    }

    /**
     * Holds the five fixed period bands of one weekday: 1-2, 3-4, 5-6, 7-8 and 9-11.
     */
    class WeekColumn {
        public PeriodRow[] periods = new PeriodRow[5];
        public WeekColumn() {
            periods[0] = new PeriodRow(1,2);
            periods[1] = new PeriodRow(3,4);
            periods[2] = new PeriodRow(5,6);
            periods[3] = new PeriodRow(7,8);
            periods[4] = new PeriodRow(9,11);
        }
        public void addCourse(CourseItem cModel, float width, float height) {
            // row from the start period: 1-2 -> 0, 3-4 -> 1, ..., 9 and above -> 4
            int i = cModel.sectionStart / 2;
            // Worked cases: start 3 gives i=1, n=1, so row 1; start 4 gives i=2, n=0, so row 1;
            // start 10 gives i=5, which is capped to 4 with n=-1 so it is not decremented. A start
            // of 0 would give index -1, so starts must be at least 1.
            int n = cModel.sectionStart % 2;
            if (i > 4) {
                i = 4;
                n = -1;
            }
            if (n==0) {
                i -= 1;
            }
            PeriodRow period = periods[i];
            period.courses.add(cModel);
            if (period.maxWidth < width) {
                period.maxWidth = width;
            }
            // Several courses can share a band, so their heights add up while only the widest
            // width is kept.
            period.totalHeight += height;
            periods[i] = period;
        }
    }

    /**
     * One period band: its courses, the widest course width, the summed course height and a label
     * column. labels has two more entries than the band has periods, so 9-11 gives five entries.
     */
    class PeriodRow {
        public ArrayList<CourseItem> courses;
        public float maxWidth;
        public float totalHeight;
        public int startPeriod, endPeriod;
        public String[] labels;// "第", period numbers, "节"
        public PeriodRow(int start, int end) {
            courses = new ArrayList<>();
            maxWidth = 0;
            totalHeight = 0;
            startPeriod = 0;
            endPeriod = 0;
            this.startPeriod = start;
            this.endPeriod = end;
            labels = new String[end - start + 1 + 2];
            labels[0] = "第";
            for (int i = start; i <= end; i++) {
                labels[i - start + 1] = String.valueOf(i);
            }
            labels[labels.length-1] = "节";
        }
    }

    /**
     * Writes the bitmap on a new thread as a timestamped JPEG under a "GongGong" folder in
     * external storage, replacing any file that already has that name.
     */
    public void saveImage(final boolean shared, final SaveCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File sdcardPath = Environment.getExternalStorageDirectory();
                String fileName = "courseShot_" + System.currentTimeMillis() + ".jpg";
                File newFile = new File(sdcardPath, "GongGong/");
                if (!newFile.exists()) {
                    newFile.mkdirs();
                }
                newFile = new File(newFile, fileName);
                if (newFile.exists())
                    newFile.delete();
                try {
                    FileOutputStream out = new FileOutputStream(newFile);
                    // The JPEG is written at quality 85; the stream is flushed and closed before
                    // the media store reads the file.
                    shotBitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
                    out.flush();
                    out.close();
                    // 插入图片到系统图库
                    MediaStore.Images.Media.insertImage(context.getContentResolver(),
                            newFile.getAbsolutePath(), fileName, "拱拱课表截图");
                    Uri uri = Uri.fromFile(newFile);
                    // 通知图库更新
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            uri));
                    // The callback is optional and is called on the worker thread, not the UI
                    // thread.
                    if (callback != null) {
                        callback.onSaved(newFile);
                    }
                    // When shared is true, a chooser is opened with the same file Uri as the image
                    // stream.
                    if (shared) {
                        Intent share = new Intent();
                        share.setAction(Intent.ACTION_SEND);
                        share.putExtra(Intent.EXTRA_STREAM, uri);
                        share.setType("image/jpeg");
                        context.startActivity(Intent.createChooser(share, "分享图片"));
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
