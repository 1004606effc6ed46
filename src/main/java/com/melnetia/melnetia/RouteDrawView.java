/*
 * Draws climbing routes over an area of fixed size. loadRoutes turns each cursor row into a Route
 * scaled to the width and height given to the constructor, and onDraw paints them. A route whose
 * first point has a column of at most 10000 is drawn as a dashed line with an end dot, a start
 * icon or dot, and a grade label laid along its middle. Other routes are read as centre and radius
 * pairs: they are shown as shaded rings when selected, or else as one grade bubble. The paints are
 * set up once and recoloured for each route, so their state carries over from one route to the
 * next.
 */
package com.melnetia.melnetia;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Random;

public class RouteDrawView extends View {

	public RouteDrawView(Context context, int width, int height) {
		super(context);

		appContext = context;
		bitmapPaint = new Paint(Paint.DITHER_FLAG);
		this.width = width;
		this.height = height;

		density = getResources().getDisplayMetrics().density;
		xdpi = getResources().getDisplayMetrics().xdpi;
		screenWidth = getResources().getDisplayMetrics().widthPixels;

		linePaint = new Paint();
		linePaint.setDither(true);

		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeJoin(Paint.Join.ROUND);

		// The stroke width depends on density and on the physical screen width in inches. For
		// example, density 1.5 and 3 inches gives floor(4/1.5)=2 dp, and density 3 gives
		// round(5/3)=2 dp.
		if (density < 2.0) {
			if (screenWidth / xdpi < 2.2) {
				linePaint
						.setStrokeWidth((float) DimensionUtil.dpToPx(appContext,
								(int) Math.round(1 / density * 4)));
			} else if (screenWidth / xdpi < 4.5) {
				linePaint
						.setStrokeWidth((float) DimensionUtil.dpToPx(appContext,
								(int) Math.floor(1 / density * 4)));
			}
			if (screenWidth / xdpi >= 4.5) {
				linePaint
						.setStrokeWidth((float) DimensionUtil.dpToPx(appContext,
								(int) Math.round(1 / density * 5)));
			}

		}
		if (density >= 2.0) {
			linePaint.setStrokeWidth((float) DimensionUtil.dpToPx(appContext,
					(int) Math.round(1 / density * 5)));
		}

		// The dash pattern is 5 dp drawn, then 2 dp of gap.
		linePaint.setPathEffect(new DashPathEffect(new float[]{DimensionUtil.dpToPx(appContext, 5),
				DimensionUtil.dpToPx(appContext, 2)}, 0));

		dotPaint = new Paint();
		labelLinePaint = new Paint();
		textPaint = new Paint();
		colorFilterPaint = new Paint();

		dotPaint.setAntiAlias(true);
		colorFilterPaint.setAntiAlias(true);
		textPaint.setAntiAlias(true);
		labelLinePaint.setAntiAlias(true);

		labelLinePaint.setDither(true);
		textPaint.setDither(true);

		dotPaint.setStyle(Paint.Style.FILL);
		colorFilterPaint.setStyle(Paint.Style.FILL);
		labelLinePaint.setStyle(Paint.Style.STROKE);
		textPaint.setStyle(Paint.Style.FILL);

		labelLinePaint.setStrokeJoin(Paint.Join.ROUND);

		labelLinePaint.setStrokeCap(Paint.Cap.SQUARE);

		// The 9 dp stroke forms a band behind the 8 dp bold label text, which is centred on its
		// path.
		labelLinePaint.setStrokeWidth((float) DimensionUtil.dpToPx(appContext, 9));
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(DimensionUtil.dpToPx(appContext, 8));
		textPaint.setFakeBoldText(true);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);

	}

	private double xdpi, density;
	private int screenWidth;
	private int rowCount;
	private int width, height;
	Bitmap bitmap;
	Canvas bitmapCanvas;
	private Paint bitmapPaint, linePaint, dotPaint, labelLinePaint, textPaint,
			colorFilterPaint;

	/**
	 * This field is static, so every instance uses the context of the view built most recently.
	 */
	private static Context appContext;

	ArrayList<Route> routes = new ArrayList<Route>();

	/**
	 * The list is cleared and then refilled with one Route per row from the cursor's current
	 * position. Each Route gets its own GridPoint of the view size. The cursor is closed
	 * afterwards, so the caller must not use it again.
	 */
	public void loadRoutes(Cursor routeCursor, String climberId) {
		if (routes != null){
			routes.clear();
		}
		rowCount = routeCursor.getCount();
		while (routeCursor.moveToNext()) {
			routes.add(new Route(appContext, routeCursor, new GridPoint(width,
					height), climberId));
		}
		routeCursor.close();
	}

	/**
	 * Takes a weighted sum of the channels that is at most 0.9, so even white gives a=0.1 and
	 * counts as light. Pure red gives 1-0.199=0.801 and counts as dark.
	 */
	public static boolean isDarkColor(int color) {
		double a = 1
				- (0.199 * Color.red(color) + 0.487 * Color.green(color) + 0.214 * Color
						.blue(color)) / 255;
		if (a < 0.5) {
			return false; // It's a light color
		} else {
			return true; // It's a dark color
		}
	}
	@Override
	protected void onDraw(Canvas canvas) {
		// Seeding with width makes the bubble size jitter repeat the same way on every redraw at
		// that size.
		Random rand = new Random(width);
		// Set when any route is selected; unselected bubble routes are then skipped.
		int hasSelected =0;
		for (Route r : routes) {
			if (r.selected) {
				hasSelected=1;
			}
		}
		// Collects the bubble centres placed during this draw, so that later bubbles can avoid
		// landing within 100 px of them.
		ArrayList<GridPoint> startPoints = new ArrayList<GridPoint>();
		for (Route r : routes) {
			if (r.points==null || r.points.length==0){
				continue;
			}
			if (r.selected) {

				linePaint.setColor(getResources().getColor(R.color.route_selected));

				// An offset of 255 on each colour channel turns the start icon white and leaves
				// its alpha alone.
				ColorMatrix cm = new ColorMatrix();
				float r2 = 255f;
				float g = 255f;
				float b = 255f;
				cm.set(new float[] { 1f, 0f, 0f, 0f, r2, 0f, 1f, 0f, 0f, g, 0f,
						0f, 1f, 0f, b, 0f, 0f, 0f, 1f, 0f });
				colorFilterPaint.setColorFilter(new ColorMatrixColorFilter(cm));
				labelLinePaint.setColor(getResources().getColor(R.color.route_selected));
				dotPaint.setColor(getResources().getColor(R.color.route_selected));
				textPaint.setColor(getResources().getColor(R.color.route_back));
			} else {
				// boulders (route type 4) use the secondary grading
				int gradeSystem;
				if (r.routeType==4)
					gradeSystem=new ColorHelper(appContext).secondarySystem.findGradeGroup(r.grade);
				else
					gradeSystem=new ColorHelper(appContext).primarySystem.findGradeGroup(r.grade);
				
				int gradeColor=r.routeType==4?new ColorHelper(appContext).secondarySystem.getGradeColor(r.grade):new ColorHelper(appContext).primarySystem.getGradeColor(r.grade);
				
				
				// A dirtyClimbs of 0 or 1 greys the route. gradeColor is still a resource id here
				// and becomes a colour on the next line.
				if (r.dirtyClimbs > -1 && r.dirtyClimbs < 2) {
					gradeColor = R.color.grey_color;
				}

				gradeColor=getResources().getColor(gradeColor);
				
				// An explicit route colour overrides both the grade colour and the grey.
				if (r.color != -1) {
					gradeColor = r.color;
				}
				
				linePaint.setColor(gradeColor);
				

				labelLinePaint.setColor(gradeColor);
				dotPaint.setColor(gradeColor);

				// Grade groups 1 and 3 get route_back text and the others get route_default. An
				// explicit colour picks by darkness instead, and the dirty check comes last, so it
				// wins.
				if (gradeSystem != 3 && gradeSystem != 1) {
					textPaint.setColor(getResources().getColor(R.color.route_default));
				} else
					textPaint.setColor(getResources().getColor(R.color.route_back));
				if (r.color != -1) {
					if (isDarkColor(gradeColor)) {
						textPaint.setColor(getResources().getColor(R.color.route_default));
					} else {
						textPaint.setColor(getResources().getColor(R.color.route_back));
					}
				}
				if (r.dirtyClimbs > -1 && r.dirtyClimbs < 2) {
					textPaint.setColor(getResources().getColor(R.color.route_back));
				}
				// The route colour's channels become offsets added to every icon pixel, so black
				// icon pixels take the route colour.
				float r2 = (gradeColor >> 16) & 0xFF;
				float g = (gradeColor >> 8) & 0xFF;
				float b = (gradeColor >> 0) & 0xFF;
				ColorMatrix cm = new ColorMatrix();
				cm.set(new float[] { 1f, 0f, 0f, 0f, r2, 0f, 1f, 0f, 0f, g, 0f,
						0f, 1f, 0f, b, 0f, 0f, 0f, 1f, 0f });
				colorFilterPaint.setColorFilter(new ColorMatrixColorFilter(cm));

			}
			// A first column above 10000 marks a route stored as centre and radius pairs rather
			// than as a polyline.
			if (r.points[0].col <= 10000) {
				Path lnPath = new Path();
				lnPath.moveTo(r.getScaledPoint(0).col,
						r.getScaledPoint(0).row);
				for (int i = 0; i < r.points.length; i++) {
					lnPath.lineTo(r.getScaledPoint(i).col,
							r.getScaledPoint(i).row);

				}
				canvas.drawPath(lnPath,linePaint);
				canvas.drawCircle(r.getScaledPoint(r.points.length-1).col,r.getScaledPoint(r.points.length-1).row, (float) DimensionUtil.dpToPx(appContext, 4), dotPaint);
				
				int idIcon;
				
				// An icon is drawn only for topType 0 to 4 on routes of type other than 4 or 5. It
				// is placed bottom-centred on the start point.
				if (r.topType>=0&&r.topType<=4&&r.routeType!=5&&r.routeType!=4){
					idIcon=ClimbIcons.getIcon(r.topType);
					Bitmap bm = BitmapFactory.decodeResource(getResources(), idIcon);
					Matrix m=new Matrix();
					m.setTranslate(r.getScaledPoint(0).col-bm.getWidth()/2, r.getScaledPoint(0).row-bm.getHeight());
					canvas.drawBitmap(bm, m, colorFilterPaint);				
				} else {
					canvas.drawCircle(r.getScaledPoint(0).col,r.getScaledPoint(0).row, (float) DimensionUtil.dpToPx(appContext, 4), dotPaint);
				}
				
				
				
				int startlabel = 4;
				
				GridPoint p = r.getScaledPoint(0);
				
				// len is the total length of the polyline; the first step measures point 0 against
				// itself and adds 0.
				double len = 0;
				double lenmiddle = 0;
				for (int i = 0; i < r.points.length; i++) {
					len += r.getScaledPoint(i).distanceTo(p);
					p = r.getScaledPoint(i);
				}
				p = r.getScaledPoint(0);
				// middle counts points until the running length passes half of len. With four 10
				// px segments (len 40), the running length reaches 30 at i=3, so middle ends at 3.
				int middle = 0;
				for (int i = 0; i < r.points.length; i++) {
					lenmiddle += r.getScaledPoint(i).distanceTo(p);
					if (lenmiddle > len / 2) {
						break;
					}
					middle++;
					p = r.getScaledPoint(i);
				}


				String lab="";
	 			GradeLabels gf=new GradeLabels(appContext,r.routeType);
				lab=gf.getLabelOrDefault(r.grade,true);
				
				// The number of points the label is shifted back grows with the label length and
				// the density: a 3-character label at density 3 gives 6.
				int scaleC = (int) (lab.length()* (getResources().getDisplayMetrics().density/1.5));
				int labelStart = middle - scaleC;

				// the label start needs three points before it
				if (labelStart - 3 >= 0) {
					startlabel = labelStart;
				}
				
				// The label start is smoothed by taking the centroid of the points three before
				// and three after startlabel.
				p = (new GridPoint(r.getScaledPoint(startlabel))).centroid(r
						.getScaledPoint(startlabel - 3), r
						.getScaledPoint(startlabel + 3));
				// For a 3-character label at density 2 with startlabel 10, this gives
				// (int)(10+7.5)=17.
				int endlabel = (int) (startlabel + lab.length()
						* (getResources().getDisplayMetrics().density/2.0f)	* 2.5);

				// endlabel is pulled back so that endlabel+3 stays inside the point array. The
				// last fallback, length-4, is the largest index that allows this.
				if (endlabel >= r.points.length - 3) {
					endlabel = r.points.length - (r.points.length - scaleC) / 2;
					if (endlabel >= r.points.length - 3) {
						endlabel = r.points.length - 4;
					}
				}
				GridPoint p2 = (new GridPoint(r.getScaledPoint(endlabel)))
						.centroid(r.getScaledPoint(endlabel - 3), r
								.getScaledPoint(endlabel + 3));

				GridPoint p1 = p;

				// Ordering the ends left to right keeps the text drawn along the path upright.
				if (p1.col > p2.col) {
					GridPoint p3 = p2;
					p2 = p1;
					p1 = p3;
				}

				int linelength = (int) (p1.distanceTo(p2));
				int labellength = (int) (lab.length() * (DimensionUtil.dpToPx(appContext, 8) / 1.5));

				p1 = p1.interpolateTowards(p2, (int) (labellength - linelength));
				
				Path pth = new Path();

				pth.moveTo(p1.col, p1.row);
				pth.lineTo(p2.col, p2.row);
				canvas.drawPath(pth, labelLinePaint);	
				// The text is moved down by a third of its size so it sits inside the 9 dp band.
				canvas.drawTextOnPath(lab, pth, 0, DimensionUtil.dpToPx(appContext, 8) / 3f,textPaint);
			} else {
				if (r.selected){
					Paint r1=new Paint(Paint.ANTI_ALIAS_FLAG);
					r1.setColor(Color.TRANSPARENT);
	                Paint green2Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	                green2Paint.setColor(Color.parseColor("#28000000"));
	                green2Paint.setStrokeWidth(4);
	                green2Paint.setStyle(Paint.Style.STROKE);
					Path pathout=new Path();
                    Path pathmid=new Path();
                    Path pathin=new Path();
					// Point 0 holds the marker and is skipped. From then on, each point i is a
					// centre, the row of point i+1 is its radius, and a trailing point left
					// without a partner is ignored.
					for(int i=1;i<r.points.length;i++) {
						if (i+1==r.points.length) {
							continue;
						}
						int x=r.getScaledPoint(i).col;
						int y=r.getScaledPoint(i).row;
						int r2=r.points[i+1].row;
		                pathout.addCircle(x, y, r2+10, Path.Direction.CW);
		                pathmid.addCircle(x, y, r2+8, Path.Direction.CW);
		                pathin.addCircle(x, y, r2+6, Path.Direction.CW);
						// the following point holds the radius, skip it
						i++;
					}
	                
	                // Inverse fill clips to the area outside the circles. Each clip intersects
	                // with the one before, so the shade builds up in steps from the inner ring
	                // outward. restore removes the clips.
	                pathout.setFillType(Path.FillType.INVERSE_WINDING);
	                pathmid.setFillType(Path.FillType.INVERSE_WINDING);
	                pathin.setFillType(Path.FillType.INVERSE_WINDING);
	                canvas.save();
	                canvas.clipPath(pathin);
	                canvas.drawColor(Color.parseColor("#15000000"));
	                canvas.clipPath(pathmid);
	                canvas.drawColor(Color.parseColor("#20000000"));
	                canvas.clipPath(pathout);
	                canvas.drawColor(Color.parseColor("#20000000"));
	                canvas.restore();

				
				} else {
					// While any route is selected, unselected bubble routes are hidden, but
					// polyline routes are still drawn.
					if (hasSelected!=0){
						continue;
					}
					ArrayList<GridPoint> rt=r.getSortedPoints();
					
					// take the first point that is not close to an already used start point
					GridPoint startPoint;
					boolean closeTo;
					int z=0;
					do {
						startPoint = rt.get(z);
						closeTo = false;
						for (GridPoint pr : startPoints) {
							if (startPoint.distanceTo(pr) < 100) {
								closeTo = true;
							}
						}
						z++;
					} while (closeTo && z<rt.size());
					r.startPoint=startPoint;
					startPoints.add(startPoint);
					// The text size is set to 12 dp for the bubble and put back to 8 dp below, so
					// later polyline labels keep their size.
					textPaint.setTextSize(DimensionUtil.dpToPx(appContext, 12));
					String text=new GradeLabels(appContext,r.routeType).getLabel(r.grade);
					Rect res=new Rect();
					textPaint.getTextBounds(text, 0, text.length(), res);
					
					// The radius starts at 16 dp plus 0 to 14 px of seeded jitter. A label 60 px
					// wide raises it to 40 px.
					float radius=4*DimensionUtil.dpToPx(appContext,4)+rand.nextInt(15);
					if (res.width()/1.5f>radius) {
						radius=res.width()/1.5f;
					}
					canvas.drawCircle(startPoint.col, startPoint.row, radius, dotPaint);

					// Colour 0 makes the 100 px guide path invisible, so only the text centred on
					// it shows. The next route sets the colour again.
					labelLinePaint.setColor(0);
					Path pth = new Path();
					
					pth.moveTo(startPoint.col-50, startPoint.row);
					pth.lineTo(startPoint.col+50, startPoint.row);
					canvas.drawPath(pth, labelLinePaint);	
					canvas.drawTextOnPath(text, pth, 0, DimensionUtil.dpToPx(appContext, 8) / 2f,textPaint);
					textPaint.setTextSize(DimensionUtil.dpToPx(appContext, 8));
				}
				

			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Log.d("==== DrawView", "Size Changed");
		// The bitmap uses the width and height passed to the constructor.
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmapCanvas = new Canvas(bitmap);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves every touch unconsumed.
		return false;
	}

}
