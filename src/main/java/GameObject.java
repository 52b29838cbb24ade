/**
 * Simulates one body in 16.16 fixed point, storing current and previous positions so that velocity
 * is implicit, as in Verlet integration. resetForces clears the force accumulators,
 * applyTerrainForce adds gravity sampled from Cars, and update advances the state timers and
 * consumes the forces to integrate. collidesWith separates circle pairs, keeps circles inside
 * shape-4 containers, and reflects circles off shape-3 rectangles through bounceOff, which reads
 * the contact point and normal left in Cars' static fields. Flag bit 1 is the active bit, bit 2
 * changes damping and bounce, and bit 4 stops integration and collision pushes. computeBounds
 * writes into static boxes shared by every instance.
 */
public final class GameObject {
	/**
	 * Fixed point 16.16, so the whole-pixel coordinate is posX >> 16.
	 */
	public int posX;
	public int posY;
	/**
	 * Position one tick earlier; posX - prevX is the per-tick velocity that getVelX returns.
	 */
	public int prevX;
	public int prevY;
	/**
	 * Force summed over the current tick and divided by mass in update.
	 */
	public int forceX;
	public int forceY;
	/**
	 * Must be nonzero, because update computes (1 << 16) / mass.
	 */
	public int mass;
	/**
	 * Whole pixels; for shape 3 this holds the rectangle's width instead.
	 */
	public int radius;
	public byte mode;
	public byte kind;
	/**
	 * collidesWith and computeBounds treat 1 as a circle, 3 as a rectangle of radius by height,
	 * and 4 as a container whose box spans the level.
	 */
	public int shape;
	public int height;

	// Collision response strength.
	public int bounce;
	public byte state;
	public boolean disabled;
	public byte pad0;
	public int stateTimer;
	public int idleTicks;
	public int tag;
	public int flags;
	public int group;
	public byte unusedByte;
	public int removed;
	/**
	 * Set to 5 on every tick that flag 2 is set, then counts down to 0; collidesWith tests it for
	 * values above 0.
	 */
	public byte stunTimer;
	public byte pad1;
	public byte nextKind;
	public boolean pinned;
	public int[] slots;
	// Role of the object in the level, apart from its colour in kind.
	public byte type;
	public int phase;
	public int seed;
	public int linkType;
	public int linkX;
	public int linkY;
	public int itemIndex;
	public boolean visible;
	public int lifeTicks;
	public int clampTop;
	public int clampLeft;

	/**
	 * f is a bit mask, so one call can set or clear several bits.
	 */
	public final void setFlag(int f, boolean on) {
		if (on) {
			flags |= f;
		} else {
			flags &= ~f;
		}
	}

	public final boolean hasFlag(int f) {
		return (flags & f) != 0;
	}

	public final boolean isActive() {
		return hasFlag(1);
	}

	/**
	 * Takes whole pixels; setting both positions makes the velocity zero.
	 */
	public final void setPosition(int x, int y) {
		posX = prevX = x << 16;
		posY = prevY = y << 16;
	}
	public static int spawnCount;
	public static int lastSpawnX;
	public static int lastSpawnY;
	/**
	 * Scratch box written by computeBounds and shared by every instance, so each call overwrites
	 * the previous result.
	 */
	private static int boxLeft;
	private static int boxTop;
	private static int boxWidth;
	private static int boxHeight;

	// Per-tick update: advances the state timers, then integrates the position
	// (Verlet step, damped unless flag 2 is set with mode 0).
	public final void update() {
		// Per-axis clamp in 16.16 units, about 5.34 pixels per tick.
		final int MAX_SPEED = 350000;
		final boolean electrified = (flags & 2) != 0;
		if (electrified) {
			stunTimer = 5;
		} else if (stunTimer > 0) {
			stunTimer -= 1;
		}
		// The stun timer is updated first; removed objects then skip both the state logic and the
		// physics.
		if (removed != 0) {
			Game.handleRemoved(this);
			return;
		}
		if (state == 1) {
			stateTimer -= 1;
			// The radius grows back as the timer falls: at 25 it is 17 - 125/25 = 12, at 10 it is
			// 15, and at 0 it is 17.
			radius = 17 - (5 * stateTimer) / 25;
			if (stateTimer < 0) {
				// When the timer goes negative, each link touching this object with rest length
				// below 34 is reset to the sum of its endpoints' radii.
				for (int i = 0; i < Cars.linkCount; i += 1) {
					Contact c = Cars.links[i];
					if (c.restLength < 34 && (c.from == this || c.to == this)) {
						c.restLength = c.from.radius + c.to.radius;
					}
				}
				stateTimer = 0;
				radius = 17;
				state = 0;
			}
		} else if (state == 2) {
			stateTimer -= 1;
		} else if (state == 4) {
			// The old kind is kept for 4 ticks and is then replaced by nextKind.
			stateTimer += 1;
			if (stateTimer >= 4) {
				kind = nextKind;
				state = 0;
			}
		} else if (state == 6) {
			// If the timer starts at -3, it reaches 0 on the third tick, which fires effect 4 at
			// the position and clears the active bit.
			stateTimer += 1;
			if (stateTimer >= 0) {
				Game.effects.triggerEffect(4, posX, posY, 0, 0, 0);
				setFlag(1, false);
			}
		} else if (state == 7) {
			// Count down only; the physics step is skipped.
			stateTimer -= 1;
			return;
		} else if (state == 8) {
			// Count both timers down; the physics step is skipped.
			stateTimer -= 1;
			idleTicks -= 1;
			return;
		} else {
			// Covers every state not listed above. A shape-1 body that has had flag 2 set for 60
			// idle ticks either reports a hit and goes inactive, or, in state 5, moves to state 9
			// or 0 and drops flag 2. The lead object in phase 3 is exempt.
			stateTimer += 1;
			idleTicks += 1;
			if (!(Game.lead == this && Game.phase == 3 && electrified)) {
				if (shape == 1 && electrified && idleTicks >= 60) {
					if (state != 5) {
						Game.onHit(this);
						setFlag(1, false);
					} else if (Game.finishLatched || Game.crashLatched) {
						state = 9;
						setFlag(2, false);
					} else {
						state = 0;
						setFlag(2, false);
					}
				}
			}
		}
		// Bodies with flag 4 keep their position, but their timers still advance.
		if ((flags & 4) != 0) {
			return;
		}
		// Each axis is clamped on its own, so the diagonal speed can reach about 1.41 times
		// MAX_SPEED.
		if (!electrified || mode != 0) {
			int sx = getVelX();
			int sy = getVelY();
			if (Math.max(Math.min(MAX_SPEED, sx), -MAX_SPEED) != sx) {
				sx = Math.max(Math.min(MAX_SPEED, sx), -MAX_SPEED);
			}
			if (Math.max(Math.min(MAX_SPEED, sy), -MAX_SPEED) != sy) {
				sy = Math.max(Math.min(MAX_SPEED, sy), -MAX_SPEED);
			}
			setVelocity(sx, sy);
		}
		int ox = posX;
		int oy = posY;
		// 16.16 reciprocal of mass: with mass 4, inv is 16384, and forceX 40000 adds 40000 * 16384
		// >> 16 = 10000. The product is 32-bit, so forceX * inv must stay below 2^31.
		int inv = (1 << 16) / mass;
		if (!electrified || mode != 0) {
			// Velocity is kept at 254/256 per tick, so a velocity of 65536 becomes 65024.
			posX += ((posX - prevX) * 254 >> 8) + ((forceX * inv) >> 16);
			posY += ((posY - prevY) * 254 >> 8) + ((forceY * inv) >> 16);
		} else {
			posX += posX - prevX + ((forceX * inv) >> 16);
			posY += posY - prevY + ((forceY * inv) >> 16);
		}
		// The previous position is stored after the step, so the next velocity equals the
		// displacement of this step.
		prevX = ox;
		prevY = oy;
	}

	public final void resetForces() {
		forceX = 0;
		forceY = 0;
	}

	public final void applyTerrainForce() {
		// Gravity times mass cancels update's division, so the acceleration does not depend on
		// mass. It is 0 under flag 4, under flag 2 with mode 0, or for the lead object in phase 3.
		forceX += (hasFlag(4) || (hasFlag(2) && mode == 0))
			? 0
			: ((Game.lead == this && Game.phase == 3)
				? 0
				: Cars.gravityXAt(posX >> 16, posY >> 16) * mass);
		forceY += (hasFlag(4) || (hasFlag(2) && mode == 0))
			? 0
			: ((Game.lead == this && Game.phase == 3)
				? 0
				: Cars.gravityYAt(posX >> 16, posY >> 16) * mass);
	}

	/**
	 * Returns true only when a contact was resolved. Pairs the cases do not handle return false.
	 */
	public final boolean collidesWith(GameObject o, int dx, int dy) {
		if (!Game.canCollide(this, o)) {
			return false;
		}
		// A cheap box test runs before resolveOverlap's exact distance test.
		if (o.shape == 1 && shape == 1) {
			int ax = (posX >> 16) - radius;
			int ay = (posY >> 16) - radius;
			int aw = radius << 1;
			int ah = radius << 1;
			int bx = (o.posX >> 16) - o.radius;
			int by = (o.posY >> 16) - o.radius;
			int bw = o.radius << 1;
			int bh = o.radius << 1;
			if (ay + ah > by && ay < by + bh && ax + aw > bx && ax < bx + bw) {
				return resolveOverlap(o, false);
			}
			return false;
		}
		if (o.shape == 4 && shape == 1) {
			int ax = (posX >> 16) - radius;
			int ay = (posY >> 16) - radius;
			int aw = radius << 1;
			int ah = radius << 1;
			int bx = (o.posX >> 16) - o.radius;
			int by = (o.posY >> 16) - o.radius;
			int bw = o.radius << 1;
			int bh = o.radius << 1;
			if (ay + ah > by && ay < by + bh && ax + aw > bx && ax < bx + bw) {
				if (Game.levelType == 8 && this.hasFlag(2) && Game.isBoosting()) {
					return resolveOverlap(o, true);
				}
				// This moves the circle back inside the container once its centre lies farther
				// than the radius difference. The push goes toward o, the opposite sign to
				// resolveOverlap. For example, rsq 100 and dsq 300 give ratio 64; rx 10 gives ox
				// 640, and impact 4 gives px = 2560.
				int rx = (posX - o.posX) >> 16;
				int ry = (posY - o.posY) >> 16;
				int rd = radius - o.radius;
				int rsq = rd * rd;
				int dsq = rx * rx + ry * ry;
				if (dsq > rsq) {
					int ratio = (rsq << 8) / (rsq + dsq);
					int ox = rx * ratio;
					int oy = ry * ratio;
					int impact = o.bounce + bounce;
					int px = ((ox * impact) >> 7) << 7;
					int py = ((oy * impact) >> 7) << 7;
					if ((flags & 4) == 0) {
						posX -= px;
						posY -= py;
					}
					if ((o.flags & 4) == 0) {
						o.posX += px;
						o.posY += py;
					}
					return true;
				}
				return false;
			}
			return false;
		}
		// This object's box is copied into locals because o.computeBounds overwrites the shared
		// static fields.
		computeBounds();
		int al = boxLeft;
		int at = boxTop;
		int aw = boxWidth;
		int ah = boxHeight;
		o.computeBounds();
		if (!(al + aw > boxLeft && al < boxLeft + boxWidth
			&& at + ah > boxTop && at < boxTop + boxHeight)) {
			return false;
		}
		switch (o.shape) {
			case 2:
				return false;
			case 3:
				if (shape != 1) {
					return false;
				}
				{
					// The rectangle runs from l,t to r,b in whole pixels, with radius used as its
					// width.
					int l = o.posX >> 16;
					int t = o.posY >> 16;
					int r = l + o.radius;
					int b = t + o.height;
					int cx = posX >> 16;
					int cy = posY >> 16;
					int cr = radius;
					boolean hit = false;
					// The circle's centre picks the contact. Within the horizontal span it is the
					// top or bottom face; within the vertical span it is a side face; otherwise
					// the nearest corner is used. The contact centre and a normal with 256 as unit
					// length go into Cars. Any centre at or below t within the span passes the
					// bottom test. Example: l 100, t 50, centre 120,45, cr 8 gives 5 <= 8, so the
					// contact y is 42.
					if (cx >= l && cx <= r) {
						if (cy < t) {
							if (t - cy <= cr) {
								hit = true;
								Cars.posX = cx << 16;
								Cars.posY = (t - cr) << 16;
								Cars.dirX = 0;
								Cars.dirY = -256;
							}
						} else if (cy - b <= cr) {
							hit = true;
							Cars.posX = cx << 16;
							Cars.posY = (b + cr) << 16;
							Cars.dirX = 0;
							Cars.dirY = 256;
						}
					} else if (cy >= t && cy <= b) {
						if (cx < l) {
							if (l - cx <= cr) {
								hit = true;
								Cars.posX = (l - cr) << 16;
								Cars.posY = cy << 16;
								Cars.dirX = -256;
								Cars.dirY = 0;
							}
						} else if (cx - r <= cr) {
							hit = true;
							Cars.posX = (r + cr) << 16;
							Cars.posY = cy << 16;
							Cars.dirX = 256;
							Cars.dirY = 0;
						}
					} else if (cx < l && cy < t) {
						if (Cars.isNear(cx, cy, cr, l, t)) {
							hit = true;
							Cars.setDirection(cx, cy, l, t, cr);
						}
					} else if (cx > r && cy < t) {
						if (Cars.isNear(cx, cy, cr, r, t)) {
							hit = true;
							Cars.setDirection(cx, cy, r, t, cr);
						}
					} else if (cx < l && cy > b) {
						if (Cars.isNear(cx, cy, cr, l, b)) {
							hit = true;
							Cars.setDirection(cx, cy, l, b, cr);
						}
					} else if (cx > r && cy > b) {
						if (Cars.isNear(cx, cy, cr, r, b)) {
							hit = true;
							Cars.setDirection(cx, cy, r, b, cr);
						}
					}
					if (hit && Game.isValidPair(this, o)) {
						// A kind-11 rectangle always reflects at full strength. A hit that is
						// neither left nor right is rewritten as a top contact at t - radius.
						if (o.kind == 11) {
							if (Cars.dirX < 0) {
								bounceOff(256);
							} else if (Cars.dirX > 0) {
								bounceOff(256);
							} else {
								Cars.posX = posX;
								Cars.posY = (t - radius) << 16;
								Cars.dirX = 0;
								Cars.dirY = -256;
								bounceOff(256);
							}
						} else if (stunTimer > 0
							&& Game.measure(posX >> 16, posY >> 16, Cars.posX >> 16, Cars.posY >> 16) > 15) {
							Game.onBounceFar(this);
						} else {
							bounceOff(o.bounce);
						}
						return true;
					}
					return false;
				}
			default:
				return false;
		}
	}

	/**
	 * Overlap means the squared centre distance is below the squared radius sum. ratio = rsq * 256
	 * / (rsq + dsq) runs from 256 for coincident centres toward 128 when the circles just touch;
	 * rsq 400 and dsq 100 give 204. specialBounce skips the Game.canContact check. Clearing the
	 * low 7 bits rounds each push.
	 */
	private final boolean resolveOverlap(GameObject o, boolean specialBounce) {
		int rx = (posX - o.posX) >> 16;
		int ry = (posY - o.posY) >> 16;
		int rd = radius + o.radius;
		int rsq = rd * rd;
		int dsq = rx * rx + ry * ry;
		if (dsq < rsq) {
			if (!specialBounce && !Game.canContact(this, o)) {
				return false;
			}
			int ratio = (rsq << 8) / (rsq + dsq);
			int ox = rx * ratio;
			int oy = ry * ratio;
			int impact = o.bounce + bounce;
			// With neither flag 2 set, both bodies move by the same amount in opposite directions.
			// In level type 0, a kind-11 body cuts impact to 2.
			if ((flags & 2) == 0 && (o.flags & 2) == 0) {
				if (Game.levelType == 0 && (kind == 11 || o.kind == 11)) {
					impact = 2;
				}
				int px = ((ox * impact) >> 7) << 7;
				int py = ((oy * impact) >> 7) << 7;
				if ((flags & 4) == 0) {
					posX += px;
					posY += py;
				}
				if ((o.flags & 4) == 0) {
					o.posX -= px;
					o.posY -= py;
				}
			} else {
				// Otherwise each free body adds Game.bounceHigh or Game.bounceLow by its own flag
				// 2 and mode.
				if ((flags & 4) == 0) {
					int push = (hasFlag(2) && mode == 0)
						? (impact + Game.bounceHigh)
						: (impact + Game.bounceLow);
					posX += ((ox * push) >> 7) << 7;
					posY += ((oy * push) >> 7) << 7;
				}
				if ((o.flags & 4) == 0) {
					int push = (o.hasFlag(2) && o.mode == 0)
						? (impact + Game.bounceHigh)
						: (impact + Game.bounceLow);
					o.posX -= ((ox * push) >> 7) << 7;
					o.posY -= ((oy * push) >> 7) << 7;
				}
			}
			return true;
		}
		return false;
	}

	// Moves to Cars.posX/Y and reflects the velocity off the contact normal;
	// strength sets how much of the normal component is reversed (flag 2 with
	// mode 0 forces 256).
	public final void bounceOff(int strength) {
		if (hasFlag(2) && mode == 0) {
			strength = 256;
		}
		int vx = getVelX();
		int vy = getVelY();
		// dot is the velocity along the normal. Moving with vy -65536 against normal dirY 256,
		// strength 256 subtracts 512 * -65536 >> 8, giving vy +65536; strength 0 gives vy 0.
		int dot = ((vx * Cars.dirX) >> 8) + ((vy * Cars.dirY) >> 8);
		if (!hasFlag(4)) {
			// Under flag 4 the position stays, but the velocity is still rebuilt around it.
			posX = Cars.posX;
			posY = Cars.posY;
		}
		int bx = (dot * Cars.dirX) >> 8;
		int by = (dot * Cars.dirY) >> 8;
		vx -= (((strength + 256) * bx) >> 8);
		prevX = posX - vx;
		vy -= (((strength + 256) * by) >> 8);
		prevY = posY - vy;
	}

	/**
	 * Shapes other than 1, 3 and 4 leave the previous box in the static fields.
	 */
	public final void computeBounds() {
		if (shape == 1) {
			boxLeft = (posX >> 16) - radius;
			boxTop = (posY >> 16) - radius;
			boxWidth = radius << 1;
			boxHeight = radius << 1;
		} else if (shape == 3) {
			boxLeft = posX >> 16;
			boxTop = posY >> 16;
			boxWidth = radius;
			boxHeight = height;
		} else if (shape == 4) {
			boxLeft = 0;
			boxTop = 0;
			boxWidth = Game.levelWidth;
			boxHeight = Game.levelHeight;
		}
	}

	/**
	 * Tests against the box from the latest computeBounds call on any instance.
	 */
	public static final boolean overlaps(int x, int y, int w, int h) {
		return boxesOverlap(x, y, w, h, boxLeft, boxTop, boxWidth, boxHeight);
	}

	public final int getVelX() {
		return posX - prevX;
	}

	public final int getVelY() {
		return posY - prevY;
	}

	public final void setVelocity(int vx, int vy) {
		prevX = posX - vx;
		prevY = posY - vy;
	}

	/**
	 * The inequalities are strict, so boxes that share only an edge do not overlap: x1 0, w1 10
	 * and x2 10 give 10 > 10, which is false.
	 */
	public static final boolean boxesOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		return x1 + w1 > x2 && x1 < x2 + w2 && y1 + h1 > y2 && y1 < y2 + h2;
	}

	/**
	 * Kind 7, kind 0 and kinds above 8 are not solid, and neither is any shape other than 1.
	 */
	public final boolean isSolid() {
		return shape == 1 && (kind == 8 || (kind >= 1 && kind < 7));
	}
}
