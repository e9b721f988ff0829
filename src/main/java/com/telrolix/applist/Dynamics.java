package com.telrolix.applist;

/**
 * A position moving with a velocity between two limits, stepped through time. Subclasses say in
 * step how one time step changes position and velocity.
 */
public abstract class Dynamics {
	/* longest step taken at once, so that a late frame does not throw the motion off */
	private static final int MAX_TIMESTEP = 50;
	protected float position;
	/* in position units per second */
	protected float velocity;
	/**
	 * Unbounded until setLimits is called, so getDistanceToLimit stays 0 before then.
	 */
	private float minPosition = -Float.MAX_VALUE;
	private float maxPosition = Float.MAX_VALUE;
	private long lastTime;

	public void setState(float position, float velocity, long now) {
		this.position = position;
		this.velocity = velocity;
		// Restarts the clock, so the next update measures its step from now.
		lastTime = now;
	}

	public float getPosition() {
		return position;
	}

	public void setLimits(float minPosition, float maxPosition) {
		this.minPosition = minPosition;
		this.maxPosition = maxPosition;
	}

	/** Standing still inside the limits, give or take the tolerances. */
	public boolean isAtRest(float velocityTolerance, float positionTolerance) {
		// All three checks are strict. A velocity exactly at the tolerance is still moving.
		return Math.abs(velocity) < velocityTolerance
		       && position > minPosition - positionTolerance
		       && position < maxPosition + positionTolerance;
	}

	/** Signed distance back into the limits: 0 inside them, negative above, positive below. */
	protected float getDistanceToLimit() {
		if (position > maxPosition) {
			return maxPosition - position;
		}
		if (position < minPosition) {
			return minPosition - position;
		}
		return 0;
	}

	/** Steps from the last update to now (ms). */
	public void update(long now) {
		// A 200 ms gap steps only 50 ms, so after a stall the motion lags instead of jumping. The
		// cast is applied after the cap.
		step((int) Math.min(now - lastTime, MAX_TIMESTEP));
		lastTime = now;
	}

	/** Moves position and velocity on by dt milliseconds. */
	protected abstract void step(int dt);
}
