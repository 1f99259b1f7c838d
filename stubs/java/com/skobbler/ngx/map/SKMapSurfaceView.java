/*
 * Projects every coordinate through one camera (the centre on the Web Mercator plane in 0..1, the
 * zoom and the rotation), so coordinateToPoint and pointToCoordinate invert each other and each
 * onDraw repaints all content from scratch. The content setters only store their data and call
 * invalidate. onDraw then paints the polylines, the circle, the route with its mode, distance and
 * minutes, the annotations, the position arrow and the scale bar in that order, so later items
 * cover earlier ones. Touch events go to the pinch and gesture detectors, which move or zoom the
 * camera and set mMoved or mZoomed. When the finger lifts or the gesture is cancelled,
 * onMapRegionChangeEnded is reported once and both flags are cleared. onSurfaceCreated is posted
 * only the first time the view gets a non-zero size, so a listener not yet set when that posted
 * call runs never hears it.
 */
package com.skobbler.ngx.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.routing.SKRoute;
import com.skobbler.ngx.routing.SKRouteMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stands in for the Skobbler map SDK's map view (com.skobbler.ngx.map.SKMapSurfaceView), which no
 * registry serves: a plain renderer without map tiles. It keeps a camera (centre, zoom, rotation)
 * over the Web Mercator plane and draws its annotations, lines, a circle, a straight-line route,
 * the user's position and a scale bar on a plain background. A tap or long press at a screen
 * point becomes the listener's callback for the annotation or the coordinate there; dragging,
 * double tap and pinch move and zoom the camera.
 */
public class SKMapSurfaceView extends View {

	/** Routes longer than this fail: the stand-in has no roads that far. */
	private static final double MAX_ROUTE_DISTANCE_METERS = 1000000;
	private static final float MIN_ZOOM = 1;
	private static final double EARTH_CIRCUMFERENCE_METERS = 40075017;

	private final float mDensity;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final GestureDetector mGestures;
	private final ScaleGestureDetector mScaleGestures;
	private SKMapSurfaceListener mListener;
	private boolean mSurfaceCreated;
	/** The camera's centre on the Mercator plane, both 0..1. */
	private double mCenterX = 0.5;
	private double mCenterY = 0.5;
	private float mZoom = MIN_ZOOM;
	private float mMaxZoom = 19;
	private float mRotation;
	private boolean mMoved;
	private boolean mZoomed;
	private final List<SKAnnotation> mAnnotations = new ArrayList<>();
	private boolean mAnnotationsVisible = true;
	private final List<List<SKCoordinate>> mPolylines = new ArrayList<>();
	private final List<Integer> mPolylineColors = new ArrayList<>();
	private SKCoordinate mCircleCenter;
	private double mCircleRadius;
	private SKRoute mRoute;
	private int mLastRouteId;
	private SKCoordinate mPosition;
	private float mHeading;
	private boolean mScaleBarShown;
	private boolean mScaleBarMetric = true;

	public SKMapSurfaceView(Context context) {
		super(context);
		mDensity = context.getResources().getDisplayMetrics().density;
		mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (mListener != null) {
					SKAnnotation annotation = findAnnotation(e.getX(), e.getY());
					if (annotation != null) {
						mListener.onAnnotationSelected(annotation, e.getX(), e.getY());
					} else {
						mListener.onSingleTap(pointToCoordinate(e.getX(), e.getY()), e.getX(), e.getY());
					}
				}
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				if (mListener != null) {
					mListener.onLongPress(pointToCoordinate(e.getX(), e.getY()), e.getX(), e.getY());
				}
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				centerMapOnPosition(pointToCoordinate(getWidth() / 2f + distanceX, getHeight() / 2f + distanceY));
				mMoved = true;
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				setZoom(mZoom + 1);
				mZoomed = true;
				return true;
			}
		});
		mScaleGestures = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				setZoom(mZoom + (float) (Math.log(detector.getScaleFactor()) / Math.log(2)));
				mZoomed = true;
				return true;
			}
		});
	}

	public void setMapSurfaceListener(SKMapSurfaceListener listener) {
		mListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (!mSurfaceCreated && w > 0 && h > 0) {
			mSurfaceCreated = true;
			post(new Runnable() {
				@Override
				public void run() {
					if (mListener != null) {
						mListener.onSurfaceCreated(SKMapSurfaceView.this);
					}
				}
			});
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleGestures.onTouchEvent(event);
		mGestures.onTouchEvent(event);
		int action = event.getActionMasked();
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && (mMoved || mZoomed)) {
			boolean zoomed = mZoomed;
			mMoved = false;
			mZoomed = false;
			if (mListener != null) {
				mListener.onMapRegionChangeEnded(zoomed);
			}
		}
		return true;
	}

	/*
	 * Camera
	 */

	public void centerMapOnPosition(SKCoordinate coordinate) {
		mCenterX = (coordinate.getLongitude() + 180) / 360;
		mCenterY = 0.5 - Math.log(Math.tan(Math.PI / 4 + Math.toRadians(coordinate.getLatitude()) / 2)) / (2 * Math.PI);
		invalidate();
	}

	public SKCoordinate getMapCenter() {
		return fromPlane(mCenterX, mCenterY);
	}

	public void setZoom(float zoom) {
		mZoom = Math.max(MIN_ZOOM, Math.min(mMaxZoom, zoom));
		invalidate();
	}

	public float getZoomLevel() {
		return mZoom;
	}

	public void setMaximumZoom(float maxZoom) {
		mMaxZoom = maxZoom;
		setZoom(mZoom);
	}

	/** Turns the map so that the bearing in degrees (clockwise from north) points up. */
	public void setMapRotation(float bearing) {
		mRotation = bearing;
		invalidate();
	}

	private double getWorldSize() {
		return 256 * mDensity * Math.pow(2, mZoom);
	}

	private static SKCoordinate fromPlane(double x, double y) {
		return new SKCoordinate(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
	}

	public PointF coordinateToPoint(SKCoordinate coordinate) {
		double world = getWorldSize();
		double dx = ((coordinate.getLongitude() + 180) / 360 - mCenterX) * world;
		double dy = (0.5 - Math.log(Math.tan(Math.PI / 4 + Math.toRadians(coordinate.getLatitude()) / 2)) / (2 * Math.PI) - mCenterY) * world;
		double r = Math.toRadians(-mRotation);
		return new PointF((float) (getWidth() / 2.0 + dx * Math.cos(r) - dy * Math.sin(r)),
				(float) (getHeight() / 2.0 + dx * Math.sin(r) + dy * Math.cos(r)));
	}

	public SKCoordinate pointToCoordinate(float x, float y) {
		double world = getWorldSize();
		double ux = x - getWidth() / 2.0;
		double uy = y - getHeight() / 2.0;
		double r = Math.toRadians(-mRotation);
		double dx = ux * Math.cos(r) + uy * Math.sin(r);
		double dy = -ux * Math.sin(r) + uy * Math.cos(r);
		return fromPlane(mCenterX + dx / world, mCenterY + dy / world);
	}

	/*
	 * Content
	 */

	public void addAnnotation(SKAnnotation annotation) {
		mAnnotations.add(annotation);
		invalidate();
	}

	public void deleteAllAnnotations() {
		mAnnotations.clear();
		invalidate();
	}

	public void setAnnotationsVisible(boolean visible) {
		mAnnotationsVisible = visible;
		invalidate();
	}

	/** The shown annotation nearest to the screen point whose dot covers the point, if any. */
	private SKAnnotation findAnnotation(float x, float y) {
		SKAnnotation nearest = null;
		double nearestDistance = 16 * mDensity;
		for (SKAnnotation annotation : mAnnotationsVisible ? mAnnotations : new ArrayList<SKAnnotation>()) {
			PointF point = coordinateToPoint(annotation.getLocation());
			double distance = Math.hypot(point.x - x, point.y - y);
			if (distance <= nearestDistance) {
				nearest = annotation;
				nearestDistance = distance;
			}
		}
		return nearest;
	}

	public void addPolyline(List<SKCoordinate> points, int color) {
		mPolylines.add(points);
		mPolylineColors.add(color);
		invalidate();
	}

	public void deleteAllPolylines() {
		mPolylines.clear();
		mPolylineColors.clear();
		invalidate();
	}

	/** Draws a circle of the radius in meters around the centre; a radius of 0 removes it. */
	public void setCircle(SKCoordinate center, double radiusMeters) {
		mCircleCenter = center;
		mCircleRadius = radiusMeters;
		invalidate();
	}

	/**
	 * Calculates and shows the route from start to end: the straight line between them.
	 *
	 * @return the route, or null when the ends are too far apart for a route
	 */
	public SKRoute calculateRoute(SKCoordinate start, SKCoordinate end, SKRouteMode mode) {
		if (start.distanceTo(end) > MAX_ROUTE_DISTANCE_METERS) {
			return null;
		}
		mRoute = new SKRoute(++mLastRouteId, start, end, mode);
		invalidate();
		return mRoute;
	}

	/** The shown route; null when none is shown. */
	public SKRoute getRoute() {
		return mRoute;
	}

	public void clearRoute() {
		mRoute = null;
		invalidate();
	}

	/** The user's position and heading in degrees clockwise from north. */
	public void setCurrentPosition(SKCoordinate position, float heading) {
		mPosition = position;
		mHeading = heading;
		invalidate();
	}

	public void setScaleBar(boolean shown, boolean metric) {
		mScaleBarShown = shown;
		mScaleBarMetric = metric;
		invalidate();
	}

	private double getMetersPerPixel() {
		return EARTH_CIRCUMFERENCE_METERS * Math.cos(Math.toRadians(getMapCenter().getLatitude())) / getWorldSize();
	}

	/*
	 * Drawing
	 */

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xFFEDE8DF);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(4 * mDensity);
		for (int i = 0; i < mPolylines.size(); i++) {
			mPaint.setColor(mPolylineColors.get(i));
			canvas.drawPath(toPath(mPolylines.get(i)), mPaint);
		}
		if (mCircleCenter != null && mCircleRadius > 0) {
			PointF center = coordinateToPoint(mCircleCenter);
			mPaint.setColor(0x802F80ED);
			canvas.drawCircle(center.x, center.y, (float) (mCircleRadius / getMetersPerPixel()), mPaint);
		}
		mPaint.setTextSize(12 * mDensity);
		mPaint.setTextAlign(Paint.Align.CENTER);
		if (mRoute != null) {
			mPaint.setColor(0xFF2F80ED);
			mPaint.setStrokeWidth(6 * mDensity);
			List<SKCoordinate> line = new ArrayList<>();
			line.add(mRoute.getStart());
			line.add(mRoute.getEnd());
			canvas.drawPath(toPath(line), mPaint);
			PointF start = coordinateToPoint(mRoute.getStart());
			mPaint.setStyle(Paint.Style.FILL);
			canvas.drawText(String.format(Locale.US, "%s %.1f km, %d min", mRoute.getMode(), mRoute.getDistance() / 1000,
					mRoute.getDuration()), start.x, start.y - 12 * mDensity, mPaint);
		}
		mPaint.setStyle(Paint.Style.FILL);
		for (SKAnnotation annotation : mAnnotationsVisible ? mAnnotations : new ArrayList<SKAnnotation>()) {
			PointF point = coordinateToPoint(annotation.getLocation());
			float radius = (annotation.isSelected() ? 12 : 8) * mDensity;
			mPaint.setColor(0xFFFFFFFF);
			canvas.drawCircle(point.x, point.y, radius + 2 * mDensity, mPaint);
			mPaint.setColor(annotation.getColor());
			canvas.drawCircle(point.x, point.y, radius, mPaint);
			if (annotation.getText() != null) {
				mPaint.setColor(0xFFFFFFFF);
				canvas.drawText(annotation.getText(), point.x, point.y + 4 * mDensity, mPaint);
			}
		}
		if (mPosition != null) {
			PointF point = coordinateToPoint(mPosition);
			double heading = Math.toRadians(mHeading - mRotation);
			mPaint.setColor(0xFF2F80ED);
			canvas.drawCircle(point.x, point.y, 7 * mDensity, mPaint);
			mPaint.setStrokeWidth(3 * mDensity);
			canvas.drawLine(point.x, point.y, (float) (point.x + 18 * mDensity * Math.sin(heading)),
					(float) (point.y - 18 * mDensity * Math.cos(heading)), mPaint);
		}
		if (mScaleBarShown) {
			double meters = 80 * mDensity * getMetersPerPixel();
			float left = 16 * mDensity;
			float bottom = getHeight() - 16 * mDensity;
			mPaint.setColor(0xFF333333);
			mPaint.setStrokeWidth(2 * mDensity);
			canvas.drawLine(left, bottom, left + 80 * mDensity, bottom, mPaint);
			mPaint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(mScaleBarMetric ? String.format(Locale.US, "%.1f km", meters / 1000)
					: String.format(Locale.US, "%.1f mi", meters / 1609.344), left, bottom - 4 * mDensity, mPaint);
		}
	}

	private Path toPath(List<SKCoordinate> points) {
		Path path = new Path();
		for (int i = 0; i < points.size(); i++) {
			PointF point = coordinateToPoint(points.get(i));
			if (i == 0) {
				path.moveTo(point.x, point.y);
			} else {
				path.lineTo(point.x, point.y);
			}
		}
		return path;
	}
}
