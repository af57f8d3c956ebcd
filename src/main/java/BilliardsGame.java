import java.util.Random;

/**
 * Positions, velocities and distances are 16.16 fixed point, so 65536 is 1.0. Each puck's mode is
 * its index, and index 0 is the cue puck. start must run before step or any query, because it
 * creates the bodies and sets the listener.
 */
public final class BilliardsGame {

	private FlagState pucks[]       = new FlagState[PUCK_COUNT];
	private DualRectState obstacles[]  = new DualRectState[OBSTACLE_COUNT];
	private QuadState  cushions[] = new QuadState[CUSHION_COUNT];
	private Random     random;
	private MoveHistory listener;
	private int        bonusPayout;
	private int        hitCount;
	private int[]      hitOrder;
	private int[]      bonusState;
	private boolean    muted;
	private int[][]    startGrid;  // grid positions of the 10 pucks in the starting rack
	private int[][]    obstacleRects;
	private int[][]    obstacleLimits;
	private int[]      cushionTypes;
	private int[][]    cushionBounds;
	private int[]      pos;
	private int[]      targetPos;
	private int[]      aimPower;
	private int[]      aimOffset;

	// Constants
	private static final int PUCK_COUNT    = 10;
	private static final int OBSTACLE_COUNT = 6;  // pocket zones (trigger scoring)
	private static final int CUSHION_COUNT = 6;  // cushion walls (active physics collision)
	private static final int GRID_DX       = 172032;    // horizontal grid spacing
	private static final int GRID_OFFSET   = 2162688;   // grid origin
	private static final int CUSHION_MIN_X = 688128;    // left cushion line
	private static final int CUSHION_MAX_X = 3768320;   // right cushion line
	private static final int CUSHION_MIN_Y = 688128;    // top cushion line
	private static final int CUSHION_MAX_Y = 7176192;   // bottom cushion line

	public BilliardsGame() {
		random = new Random();
		hitOrder = new int[10];
		bonusState  = new int[4];
		initLayout();
	}

	// ---- Table geometry initialisation ----

	private void initLayout() {
		// Row 0 is never read, because the cue puck gets a fixed spot in start.
		startGrid = new int[][] {
			{0, 0},
			{0, 0},
			{2, -2},
			{0, -4},
			{-2, -2},
			{1, -1},
			{-1, -1},
			{1, -3},
			{-1, -3},
			{0, -2},
		};

		// --- 6 pocket zones (scoring) ---
		// A puck inside rect A but outside the matching rect B is pocketed.
		// Each row: {xMin, xMax, yMin, yMax}
		obstacleRects = new int[][] {
			{-65470464,	786432,		-65470464,	786432},
			{3604480,	65470464,	-65470464,	786432},
			{-65470464,	688128,		3735552,	4128768},
			{3768320,	65470464,	3735552,	4128768},
			{-65470464,	786432,		7077888,	65470464},
			{3604480,	65470464,	7077888,	65470464},
		};

		// --- 6 inner rects excluded from the pocket zones ---
		obstacleLimits = new int[][] {
			{655360,	65470464,	655360,		65470464},
			{-65470464,	3735552,	655360,		65470464},
			{655360,	65470464,	3735552,	4128768},
			{-65470464,	3735552,	3735552,	4128768},
			{655360,	65470464,	-65470464,	7208960},
			{-65470464,	3735552,	-65470464,	7208960},
		};

		// --- 6 cushion wall types (active physics bounce geometry) ---
		// 0=bounce vertically (top wall), 1=bounce vertically (bottom wall),
		// 2=bounce horizontally (left wall), 3=bounce horizontally (right wall)
		// For each entry: {minX, maxX, minY, maxY} = region behind the wall segment
		cushionTypes = new int[] { 0, 1, 2, 2, 3, 3 };
		// 65470464 is 999.0, so each region is open on its outer side and a puck deep behind a
		// wall still lies inside it.
		cushionBounds = new int[][] {
			{786432,	3604480,	-65470464,	688128},
			{786432,	3604480,	7176192,	65470464},
			{-65470464,	688128,		786432,		3735552},
			{-65470464,	688128,		4128768,	7077888},
			{3768320,	65470464,	786432,		3735552},
			{3768320,	65470464,	4128768,	7077888},
		};

		pos = new int[3];
		targetPos = new int[2];
		aimPower = new int[2];
		aimOffset = new int[2];
	}

	// ---- Game lifecycle ----

	public final void start(MoveHistory l) {
		// Rack the pucks with a small random offset and reset all bodies.
		int layoutX = (nextRandom() % 2 << 16) + 32768;
		// nextRandom is never negative, so layoutX is 0.5 or 1.5 and layoutY is 0.5, 1.5, 2.5 or
		// 3.5.
		int layoutY = (nextRandom() % 4 << 16) + 32768;

		for (int i = 0; i < PUCK_COUNT; i++) {
			pucks[i] = new FlagState();
			pucks[i].setMode(i);
			int x, y;
			if (i == 0) {
				// White cue puck — fixed at front of table
				x = 2195456;
				y = 5570560;
			} else {
				// phase is sqrt(3.0), about 113512. stride is that times 2.5, about 283782, so
				// rows sit about 4.455 apart and columns 2.625 apart.
				long phase = sqrt(196608L);
				long stride = (phase * 163840L) >> 16;
				// Each coordinate gets jitter in [-0.0625, 0.0625).
				x = startGrid[i][0] * GRID_DX + GRID_OFFSET + (nextRandom() % 8192) - 4096 + layoutX;
				y = startGrid[i][1] * ((int)stride + 8192)
				    + GRID_OFFSET + (nextRandom() % 8192) - 4096 + layoutY;
			}
			pucks[i].setPosition(x, y, 0);
			pucks[i].setVelocity(0, 0, 0);
			pucks[i].clearAcceleration(0, 0, 0);
			pucks[i].setExtra(0);
			pucks[i].setPair0(0);
			pucks[i].setPair1(0);
			pucks[i].setActive(true);
			pucks[i].resetIndex(-1);
		}

		for (int i = 0; i < OBSTACLE_COUNT; i++) {
			obstacles[i] = new DualRectState();
			obstacles[i].setRectA(obstacleRects[i][0], obstacleRects[i][1],
			                    obstacleRects[i][2], obstacleRects[i][3]);
			obstacles[i].setRectB(obstacleLimits[i][0], obstacleLimits[i][1],
			                     obstacleLimits[i][2], obstacleLimits[i][3]);
			obstacles[i].setPosition(0, 0, 0);
			obstacles[i].setVelocity(0, 0, 0);
			obstacles[i].clearAcceleration(0, 0, 0);
			obstacles[i].clearImpulse(0, 0, 0);
		}

		for (int i = 0; i < CUSHION_COUNT; i++) {
			cushions[i] = new QuadState();
			cushions[i].setMode(cushionTypes[i]);
			cushions[i].setValues(cushionBounds[i][0], cushionBounds[i][1],
			                     cushionBounds[i][2], cushionBounds[i][3]);
			cushions[i].setPosition(0, 0, 0);
			cushions[i].setVelocity(0, 0, 0);
			cushions[i].clearAcceleration(0, 0, 0);
			cushions[i].clearImpulse(0, 0, 0);
		}

		bonusPayout = 0;
		hitCount    = 0;
		for (int i = 0; i < PUCK_COUNT; i++) hitOrder[i] = -1;
		bonusState[0] = 0;
		bonusState[1] = -1;
		bonusState[2] = -1;
		bonusState[3] = -1;
		// The listener is stored before it is reset. step, settle and the queries call it without
		// a null check.
		listener = l;
		l.reset();
	}

	/**
	 * One physics tick: integrate, then puck-puck contacts, friction, cushions and pockets.
	 * Contacts and cushions write into the triple or the position, and friction turns the triple
	 * back into velocity.
	 */
	public final void step() {
		// Order in which puck pairs are tested for contact
		final int[] order = { 0, 1, 7, 4, 5, 6, 2, 8, 3, 9 };

		// 1. Integrate and copy the velocity into the triple
		for (int i = 0; i < PUCK_COUNT; i++) {
			FlagState p = pucks[i];
			p.integrate();
			p.setTriple0(p.getVelocityX());
			p.setTriple1(p.getVelocityY());
			p.setTriple2(p.getVelocityZ());
			p.updateBits(-1);
		}

		// 2. Puck-puck contacts: rewind each touching pair to the moment of
		//    contact, exchange momentum, then push the pair apart.
		//    The number of contacts decides whether the hit sound is played.
		int contacts = 0;
		// pushApart is called for every ordered pair, even when no contact is resolved. It returns
		// at once for inactive pucks.
		for (int oi = 0; oi < PUCK_COUNT - 1; oi++) {
			if (!pucks[order[oi]].isActive()) continue;
			for (int oj = oi + 1; oj < PUCK_COUNT; oj++) {
				FlagState pa = pucks[order[oi]];
				FlagState pb = pucks[order[oj]];
				boolean newContact = false;
				if (pa.isActive() && pb.isActive()) {
					long dx = (long) pa.getPositionX() - pb.getPositionX();
					long dy = (long) pa.getPositionY() - pb.getPositionY();
					long distSq = dx * dx + dy * dy;
					// Contact distance is 5.0 in 16.16 fixed point
					if (distSq < 107374182400L) {
						// Exchange masks: propagate each puck's contact tag to the other
						pa.updateBits(pb.getMode());
						pb.updateBits(pa.getMode());

						// Skip pairs that have already marked each other
						if (!((pa.getTag() & (1 << pb.getMode())) != 0
						      && (pb.getTag() & (1 << pa.getMode())) != 0)) {
							// This branch runs only when the tags, copied from the bits at the end
							// of the previous step, do not already name each other. A pair that
							// keeps touching gets one momentum exchange and after that is only
							// separated.
							newContact = true;
							// Find the exact contact time via quadratic solve,
							// align both objects to that moment, then apply momentum exchange.

							long ax = pa.getVelocityX(), ay = pa.getVelocityY();
							long bx = pb.getVelocityX(), by = pb.getVelocityY();
							long px = pa.getPositionX(), py = pa.getPositionY();
							long qx = pb.getPositionX(), qy = pb.getPositionY();

							// Quadratic solve to find exact contact time tCol:
							// |(a - b + tCol*(da - db))|^2 = contact distance^2
							long coeffA = ((ax - bx) * (ax - bx) + (ay - by) * (ay - by)) >> 16;
							long coeffB = (2L * ((ax - bx) * (px - qx) + (ay - by) * (py - qy))) >> 16;
							long coeffC = (((px - qx) * (px - qx) + (py - qy) * (py - qy)) - 107374182400L) >> 16;

							long tCol = 0;
							// When both velocities are equal, coeffA is 0 and there is no rewind.
							// The << 15 is << 16 for 16.16 followed by the divide by 2 of the (-b
							// - root) / 2a formula.
							if (coeffA > 0)
								tCol = ((-coeffB - sqrt(((coeffB * coeffB - 4L * coeffA * coeffC) >> 16))) << 15) / coeffA;
							// The rewind is limited to one full step of velocity.
							if (tCol <= -65536) tCol = -65536;

							// Move both bodies to the contact instant
							pa.setPositionX((int)((ax * tCol >> 16) + px));
							pa.setPositionY((int)((ay * tCol >> 16) + py));
							pb.setPositionX((int)((bx * tCol >> 16) + qx));
							pb.setPositionY((int)((by * tCol >> 16) + qy));

							// Now compute position-based contact normal
							long dx2 = (long) pb.getPositionX() - pa.getPositionX();
							long dy2 = (long) pb.getPositionY() - pa.getPositionY();
							// sqrt never returns 0, so the divisions for nx and ny cannot fail
							// even if the two bodies coincide.
							long dist = sqrt((dx2 * dx2 + dy2 * dy2) >> 16);

							// These copies keep the pre-contact triples. The writes below
							// overwrite the triples, and the "/ 5" terms further down must still
							// see the old values.
							long va = pa.getTriple0();
							long vb = pa.getTriple1();
							long vc = pb.getTriple0();
							long vd = pb.getTriple1();

							long nx = (dx2 << 16) / dist;
							long ny = (dy2 << 16) / dist;

							// Rotate velocities into the contact frame
							long v_along_a = (va * nx + vb * ny) >> 16;
							long v_along_c = (vc * nx + vd * ny) >> 16;
							long v_perp_a  = (-va * ny + vb * nx) >> 16;
							long v_perp_c  = (-vc * ny + vd * nx) >> 16;

							// Tangential parts mixed with the other puck's spin
							long rot_a = v_perp_a + (v_perp_c / 10) + ((v_along_c * pb.getExtra() >> 16) / 40);
							long rot_c = v_perp_c + (v_perp_a / 10) + ((v_along_a * pa.getExtra() >> 16) / 40);

							// Swap the normal parts and rotate back to world frame
							pa.setTriple0((int)((v_along_c * nx - rot_a * ny) >> 16));
							pa.setTriple1((int)((rot_a * nx + v_along_c * ny) >> 16));
							pb.setTriple0((int)((v_along_a * nx - rot_c * ny) >> 16));
							pb.setTriple1((int)((rot_c * nx + v_along_a * ny) >> 16));

							// Exchange part of the spin
							int spinA = pa.getExtra();
							int spinB = pb.getExtra();
							pa.setExtra(spinA - (spinB / 10));
							pb.setExtra(spinB - (spinA / 10));

							// Add the pair components and part of the previous velocity
							pa.setTriple0((int)(pa.getTriple0() + (pa.getPair0() * 6 + (va / 5))));
							pa.setTriple1((int)(pa.getTriple1() + (pa.getPair1() * 6 + (vb / 5))));

							pb.setTriple0((int)(pb.getTriple0() + (pb.getPair0() * 6 + (vc / 5))));
							pb.setTriple1((int)(pb.getTriple1() + (pb.getPair1() * 6 + (vd / 5))));

							// Exchange part of the pair components
							int tx = pa.getPair0();
							int ty = pb.getPair0();
							pa.setPair0((tx / 2) + (ty / 10));
							pb.setPair0((ty / 2) + (tx / 10));

							int tx2 = pa.getPair1();
							int ty2 = pb.getPair1();
							pa.setPair1((tx2 / 2) + (ty2 / 10));
							pb.setPair1((ty2 / 2) + (tx2 / 10));
						}
					}
				}
				// This also runs for pairs that merely overlap, so already-touching pucks are
				// separated every step.
				pushApart(pucks[order[oi]], pucks[order[oj]], true);
				if (newContact) {
					pucks[order[oi]].setCount(0);
					pucks[order[oj]].setCount(0);
					if (order[oi] == 0)
						listener.setFirstHitIfUnset(order[oj]);
					contacts++;
				}
			}
		}

		if (!muted)
			if (contacts > 5)
				Assets.playMidiOnce(10);

		// 3. Velocity friction and integrator update
		for (int i = 0; i < PUCK_COUNT; i++) {
			FlagState p = pucks[i];
			if (!p.isActive()) continue;
			// While the count is above zero, the puck skips friction and its velocity is not
			// rebuilt from the triple. Contacts and cushion hits set the count to 0, so friction
			// resumes on the next step.
			int slow = p.getCount();
			if (slow > 0) {
				slow--;
				if (slow == 0)
					p.restoreTriple();
				p.setCount(slow);
			} else {
				// The level counts down. When it reaches 0, the acceleration is cleared once.
				int friction = p.getLevel();
				if (friction > 0) {
					friction--;
					if (friction == 0) {
						p.setAccelX(0);
						p.setAccelY(0);
						p.setAccelZ(0);
					}
					p.setLevel(friction);
				}
				// Friction
				long fr = 250L;
				// 250/256 keeps about 97.7% per step. For example, a velocity of 65536 becomes
				// 64000.
				long vx = p.getTriple0();
				long vy = p.getTriple1();
				p.setVelocityX((int)(vx * fr >> 8));
				p.setVelocityY((int)(vy * fr >> 8));
				long vAx = p.getAccelX();
				long vAy = p.getAccelY();
				p.setAccelX((int)(vAx * fr >> 8));
				p.setAccelY((int)(vAy * fr >> 8));
				// Spin decay
				p.setExtra((int)(p.getExtra() * fr >> 8));
				long spX = p.getVelocityX();
				long spY = p.getVelocityY();
				long vBx = p.getPair0();
				long vBy = p.getPair1();
				p.setVelocityX((int)(spX + (vBx / 9L)));
				p.setVelocityY((int)(spY + (vBy / 9L)));
				// The pair components fall to 88% each step, and one ninth of them has already
				// been added to the velocity.
				p.setPair0((int)(vBx * 88L / 100L));
				p.setPair1((int)(vBy * 88L / 100L));

				// Auto-stop when velocity and spin are both negligible
				long fvx = p.getVelocityX(), fvy = p.getVelocityY();
				long fsx = p.getPair0(),   fsy = p.getPair1();
				long fax = p.getAccelX(),  fay = p.getAccelY();
				// 16384 is 0.25 per step. The pair limit of 100 is in raw units, and the
				// acceleration must be exactly zero.
				if (Math.abs(fvx) < 16384L &&
				    Math.abs(fvy) < 16384L &&
				    Math.abs(fsx) < 100L &&
				    Math.abs(fsy) < 100L &&
				    Math.abs(fax) <= 0L &&
				    Math.abs(fay) <= 0L) {
					p.setVelocityX(0);
					p.setVelocityY(0);
				}
			}
		}

		// Store the contact bits of this frame as the tag of every puck
		for (int i = 0; i < PUCK_COUNT; i++)
			pucks[i].setTag(pucks[i].getBits());

		// 4. Cushion wall resolution — bounce pucks off fixed boundary walls
		for (int i = 0; i < PUCK_COUNT; i++) {
			if (!pucks[i].isActive()) continue;
			for (int cj = 0; cj < CUSHION_COUNT; cj++) {
				FlagState   puck = pucks[i];
				QuadState cush = cushions[cj];
				boolean      hit  = false;
				if (!puck.isActive()) continue;
				long px      = puck.getPositionX();
				long py      = puck.getPositionY();
				long cMinX   = cush.getFirst();
				long cMaxX   = cush.getSecond();
				long cMinY   = cush.getThird();
				long cMaxY   = cush.getFourth();

				// The bounds are inclusive, so a puck exactly on a wall line counts as a hit.
				if (px >= cMinX && px <= cMaxX && py >= cMinY && py <= cMaxY) {
					hit = true;

					long vx = puck.getVelocityX();
					long vy = puck.getVelocityY();

					// Move the puck back onto the wall line and build the wall normal by cushion type
					long nX, nY;
					switch (cush.getMode()) {
						case 0: {  // top wall: clamp Y, extrapolate X
							// The extrapolation divides by the velocity component, so it is
							// skipped when that component is 0. The clamp still applies.
							if (vy != 0) puck.setPositionX((int)(px - vx * (py - CUSHION_MIN_Y) / vy));
							puck.setPositionY(CUSHION_MIN_Y);
							nX = -vy; nY = (int)(vx * (vy * vy / 150L >> 16) >> 16);
							break;
						}
						case 1: {  // bottom wall: clamp Y, extrapolate X
							if (vy != 0) puck.setPositionX((int)(px - vx * (py - CUSHION_MAX_Y) / vy));
							puck.setPositionY(CUSHION_MAX_Y);
							nX = -vy; nY = (int)(vx * (vy * vy / 150L >> 16) >> 16);
							break;
						}
						case 2: {  // left wall: clamp X, extrapolate Y
							if (vx != 0) puck.setPositionY((int)(py - vy * (px - CUSHION_MIN_X) / vx));
							puck.setPositionX(CUSHION_MIN_X);
							nX = (int)(-vy * (vx * vx / 150L >> 16) >> 16); nY = vx;
							break;
						}
						case 3: {  // right wall: clamp X, extrapolate Y
							if (vx != 0) puck.setPositionY((int)(py - vy * (px - CUSHION_MAX_X) / vx));
							puck.setPositionX(CUSHION_MAX_X);
							nX = (int)(-vy * (vx * vx / 150L >> 16) >> 16); nY = vx;
							break;
						}
						default: nX = 0; nY = 0; break;
					}
					// Tangent = perpendicular to normal
					long tx = nY; long ty = -nX;

					// Project puck velocity onto normal and tangent axes
					long dotN = puck.getVelocityX() * nX + puck.getVelocityY() * nY >> 16;
					long dotT = puck.getVelocityX() * tx + puck.getVelocityY() * ty >> 16;
					long magN = nX * nX + nY * nY >> 16;
					long magT = tx * tx + ty * ty >> 16;

					// With zero velocity, both magnitudes are 0. The puck keeps its clamped
					// position and no bounce is applied.
					if (magN != 0 && magT != 0) {
						// Damp the normal and tangent parts
						long vNx = dotN * nX / magN * 230L >> 8;
						long vNy = dotN * nY / magN * 230L >> 8;
						long vTx = dotT * tx / magT * 160L >> 8;
						long vTy = dotT * ty / magT * 160L >> 8;
						// Spin pushes the puck along the wall normal
						long rootN = sqrt(magN);
						long spinX = nX * puck.getExtra() / rootN;
						long spinY = nY * puck.getExtra() / rootN;
						puck.setVelocityX((int)(vNx - vTx - spinX));
						puck.setVelocityY((int)(vNy - vTy - spinY));
						int restitution = (puck.getExtra() >> 3) - (int)((dotN << 16) / sqrt(magN) >> 2);
						puck.setExtra(restitution);
					}
					// Separate every other puck from this one
					for (int pj = 0; pj < PUCK_COUNT; pj++)
						pushApart(puck, pucks[pj], false);
				}
				if (hit) { pucks[i].setCount(0); break; }  // puck contacted cushion — one wall at a time
			}
		}

		// 5. Pocket scoring — remove pucks that fall into a pocket zone
		int scored = 0;
		for (int i = 0; i < PUCK_COUNT; i++) {
			if (!pucks[i].isActive()) continue;
			for (int j = 0; j < OBSTACLE_COUNT; j++) {
				if (isInsideZone(pucks[i], obstacles[j])) {
					// The cue puck is index 0 and is checked first. Once it is pocketed, every
					// later pocketing in the same shot also clears the list.
					if (i != 0 && pucks[0].isActive()) {
						// launchShot clears hitCount, and a pocketed puck is deactivated, so at
						// most 9 entries are written per shot.
						hitOrder[hitCount++] = i;
					} else {
						// Cue puck pocketed or already off the table — reset the list
						hitCount = 0;
						hitOrder[0] = -1;
						bonusState[0] = 0;
					}

					scored++;
					// Chosen puck went into the chosen pocket: start the countdown
					if (bonusState[0] == 1
					    && j == bonusState[1]
					    && i == getTargetPuck()) {
						// A counter of 8 is stored with phase 2. updateBonus then moves phase 2 to
						// phase 3 and restarts the counter at 8.
						bonusState[0] = 2;
						bonusState[3] = 8;
					} else if (bonusState[0] == 1) {
						bonusState[0] = 0;
					}

					pucks[i].setActive(false);
					listener.countPotted(pucks[i].getMode());
					break;
				}
			}
		}

		if (!muted)
			if (scored > 0)
				Assets.playMidiOnce(13);

		listener.updateFoul(this);
	}

	/**
	 * Bonus phases are 0 none, 1 pocket chosen, 2 target hit and 3 countdown. From phase 3 and a
	 * counter of 8, the ninth call pays bonusState[2]. A call in phase 0 or 1 clears the bonus.
	 */
	public final void updateBonus() {
		if (bonusState[0] == 3) {
			if (--bonusState[3] < 0) {
				bonusState[0] = 0;
				bonusState[3] = 0;
				bonusPayout = bonusState[2];
				return;
			}
		} else {
			if (bonusState[0] == 2) {
				bonusState[0] = 3;
				bonusState[3] = 8;
				if (!muted)
					Assets.playMidiOnce(15);
				return;
			}
			bonusState[0] = 0;
			bonusState[3] = 0;
		}
	}

	public final boolean hasMovingPuck() {
		for (int i = 0; i < PUCK_COUNT; i++)
			if (pucks[i].isActive()
			    && (pucks[i].getVelocityX() != 0 || pucks[i].getVelocityY() != 0))
				return true;
		return false;
	}

	public final boolean hasOtherActivePuck() {
		for (int i = 1; i < PUCK_COUNT; i++)
			if (pucks[i].isActive()) return true;
		return false;
	}

	/**
	 * The target puck is the one moved: it is pushed away from each other puck in index order.
	 */
	public final void resolveAgainst(int targetIdx, boolean settle) {
		for (int i = 0; i < PUCK_COUNT; i++)
			pushApart(pucks[i], pucks[targetIdx], false);
	}

	/**
	 * Two full passes over all ordered pairs are made, because one push can create a new overlap.
	 */
	public final boolean settle() {
		listener.updateFoul(this);
		boolean foul = listener.isFoul();
		for (int repeat = 0; repeat < 2; repeat++)
			for (int i = 0; i < PUCK_COUNT; i++)
				for (int j = 0; j < PUCK_COUNT; j++)
					pushApart(pucks[j], pucks[i], false);
		listener.appendFirstRow(hitCount, hitOrder);
		listener.appendSecondRow(hitCount, hitOrder);
		return foul;
	}

	public final void finishTurn() {
		listener.respot(this);
	}

	public final int getFirstHit() {
		return listener.getFirstHit();
	}

	public final boolean checkFoul() {
		listener.updateFoul(this);
		return listener.isFoul();
	}

	public final int getPottedCount() {
		return listener.getPottedCount();
	}

	public final int[] getPuckState(int i) {
		return pucks[i].getPosition();
	}

	public final boolean isPuckActive(int i) {
		return pucks[i].isActive();
	}

	public final boolean isPuckPocketed(int i) {
		return pucks[i].hasChanged();
	}

	public final void resetPuck(int i) {
		pucks[i].restorePrev();
	}

	public final void savePucks() {
		for (int i = 0; i < PUCK_COUNT; i++) {
			pucks[i].savePosition();
			pucks[i].saveActive();
			pucks[i].saveIndex();
		}
	}

	public final void restorePucks() {
		for (int i = 0; i < PUCK_COUNT; i++) {
			pucks[i].restorePosition();
			pucks[i].restoreActive();
			pucks[i].restoreIndex();
			pucks[i].setVelocity(0, 0, 0);
			pucks[i].setTriple(0, 0, 0);
			pucks[i].setExtra(0);
			pucks[i].setPair0(0);
			pucks[i].setPair1(0);
		}
	}

	public final int getTargetPuck() {
		return listener.findTargetPuck(this);
	}

	public final void aimShot(boolean breakShot, Aim aim) {
		pos       = getPuckState(0);
		targetPos = aim.getTarget();
		aimPower  = aim.getPower();
		aimOffset = aim.getSpin();

		// The power is aimPower[0] / 16. For example, 0x100000 gives 65536, which is 1.0.
		long maxPow = (aimPower[0] << 3) / 128L;
		long shootDx = (long)targetPos[0] - pos[0];
		long shootDy = (long)targetPos[1] - pos[1];
		// sqrt never returns 0, so the divisions below are defined even when the target is on the
		// cue puck.
		int  shootDist = sqrt(shootDx * shootDx + shootDy * shootDy >> 16);

		if (!aim.isSurfaceMode()) {
			int vx = (int)(shootDx * maxPow / shootDist);
			int vy = (int)(shootDy * maxPow / shootDist);
			// Spin is 0 when aimOffset[0] is 2.0.
			int spin = -(aimOffset[0] - 0x20000);
			int englishX;
			int englishY;
			if (breakShot) {
				englishX = 0;
				englishY = 0;
			} else {
				// With aimOffset[1] at 2.0, friction is -0.75 (-0xC000).
				int friction = -((aimOffset[1] - 0x20000) + 0x8000 + 0x4000);
				englishX = (int)(shootDx * friction / shootDist * (maxPow >> 16) / 100L * 3L);
				englishY = (int)(shootDy * friction / shootDist * (maxPow >> 16) / 100L * 3L);
			}
			launchShot(vx, vy, spin, englishX, englishY, (int)(maxPow >> 16));
			setCueVelocity(0, 0, 0);
		} else {
			// Surface mode: half power, side spin chosen by the spin point
			long halfPow = maxPow / 2;
			int vx = (int)(shootDx * halfPow / shootDist);
			int vy = (int)(shootDy * halfPow / shootDist);
			int cueLevel, cueSide, bounceAngle;
			int englishX = 0, englishY = 0;   // follow-through spin X/Y

			// The integer part of aimOffset[1] picks the case. Cases 1, 2 and the default scale
			// the side velocity by 1/8, 1/16 and 1/4.
			switch (aimOffset[1] >> 16) {
				case 1:
					cueLevel = 6;
					// The velocity is rotated by 90 degrees, and the integer part of aimOffset[0]
					// picks the direction. At exactly 1, follow spin is used instead.
					if ((aimOffset[0] >> 16) - 1 > 0)      { cueSide = -vy >> 3; bounceAngle = vx >> 3; }
					else if ((aimOffset[0] >> 16) - 1 < 0) { cueSide = vy >> 3;  bounceAngle = -vx >> 3; }
					else {
						cueLevel = 0; cueSide = 0; bounceAngle = 0;
						int fl1 = -((0x70000 - aimOffset[1] - 0x20000) + 0x8000 + 0x4000);
						englishX = (int)(shootDx * fl1 / shootDist * (halfPow >> 16) / 100L * 3L);
						englishY = (int)(shootDy * fl1 / shootDist * (halfPow >> 16) / 100L * 3L);
					}
					break;
				case 2:
					cueLevel = 8;
					if ((aimOffset[0] >> 16) - 1 > 0)      { cueSide = -vy >> 4; bounceAngle = vx >> 4; }
					else if ((aimOffset[0] >> 16) - 1 < 0) { cueSide = vy >> 4;  bounceAngle = -vx >> 4; }
					else {
						cueLevel = 0; cueSide = 0; bounceAngle = 0;
						int fl2 = -((0x70000 - aimOffset[1] - 0x20000) + 0x8000 + 0x4000);
						englishX = (int)(shootDx * fl2 / shootDist * (halfPow >> 16) / 100L * 3L);
						englishY = (int)(shootDy * fl2 / shootDist * (halfPow >> 16) / 100L * 3L);
					}
					break;
				default:
					cueLevel = 4;
					if ((aimOffset[0] >> 16) - 1 > 0)      { cueSide = -vy >> 2; bounceAngle = vx >> 2; }
					else if ((aimOffset[0] >> 16) - 1 < 0) { cueSide = vy >> 2;  bounceAngle = -vx >> 2; }
					else {
						cueLevel = 0; cueSide = 0; bounceAngle = 0;
						int fl0 = -((0x70000 - aimOffset[1] - 0x20000) + 0x8000 + 0x4000);
						englishX = (int)(shootDx * fl0 / shootDist * (halfPow >> 16) / 100L * 3L);
						englishY = (int)(shootDy * fl0 / shootDist * (halfPow >> 16) / 100L * 3L);
					}
					break;
			}

			launchShot(vx, vy, 0, englishX, englishY, (int)(halfPow >> 16));
			setCueVelocity(cueLevel, cueSide, bounceAngle);
		}
	}

	/**
	 * The count is at least 1, so the cue puck skips friction for power / 20 + 1 steps.
	 */
	private void launchShot(int vx, int vy, int bx, int sx, int sy, int power) {
		pucks[0].setVelocity(vx, vy, 0);
		pucks[0].setTriple(vx, vy, 0);
		pucks[0].setExtra(bx);
		pucks[0].setPair0(sx);
		pucks[0].setPair1(sy);
		pucks[0].setCount(power / 20 + 1);

		// Clear per-puck state
		for (int i = 0; i < PUCK_COUNT; i++) {
			// Clearing bits and tags makes every pair touching at launch count as a new contact.
			pucks[i].updateBits(-1);
			pucks[i].setTag(0);
			pucks[i].savePrev();
		}

		// Record the shot
		listener.softReset();
		listener.setTargetPuck(listener.findTargetPuck(this));
		bonusPayout = 0;
		hitCount    = 0;
		for (int i = 0; i < PUCK_COUNT; i++) hitOrder[i] = -1;
	}

	private void setCueVelocity(int tx, int ty, int bz) {
		pucks[0].saveTriple(ty, bz, 0);
		pucks[0].setLevel(tx);
	}

	public final void placePuck(int idx, int px, int py, int pz) {
		pucks[idx].setPosition(px, py, pz);
		pucks[idx].resetIndex(-1);
		pucks[idx].setVelocity(0, 0, 0);
		pucks[idx].setTriple(0, 0, 0);
		pucks[idx].setExtra(0);
		pucks[idx].setPair0(0);
		pucks[idx].setPair1(0);
	}

	/**
	 * The bonus chosen here is resolved by step and updateBonus.
	 */
	public final void chooseBonusPocket() {
		// 30% chance of choosing a target pocket for the next shot
		if (nextRandom() % 10 < 3) {
			bonusState[0] = 1;
			// Target pocket index
			bonusState[1] = (nextRandom() % 6);
			// Value paid out when the target is hit
			if (nextRandom() % 2 == 0) {
				if (nextRandom() % 10 < 8)
					bonusState[2] = 1000;
				else
					bonusState[2] = 2000;
			} else {
				if (nextRandom() % 10 < 8)
					bonusState[2] = 2;
				else
					bonusState[2] = 3;
			}
			bonusState[3] = -1;
		} else {
			bonusState[0] = 0;
			bonusState[1] = -1;
			bonusState[2] = -1;
			bonusState[3] = -1;
		}
	}

	/**
	 * The live array is returned, so writes by a caller change the game state.
	 */
	public final int[] getBonusState() {
		return bonusState;
	}

	public final int getBonusPayout() {
		return bonusPayout;
	}

	public final void setMuted(boolean muted) {
		this.muted = muted;
	}

	public final int nextRandom() {
		// Clearing the sign bit keeps every "% n" result in 0..n-1.
		return random.nextInt() & Integer.MAX_VALUE;
	}

	private static boolean isInsideZone(FlagState puck, DualRectState zone) {
		if (!puck.isActive()) return false;
		long px = puck.getPositionX();
		long py = puck.getPositionY();
		long r1x0 = zone.getRectA0();
		long r1x1 = zone.getRectA1();
		long r1y0 = zone.getRectA2();
		long r1y1 = zone.getRectA3();
		boolean cond = px > r1x0 && px < r1x1 && py > r1y0 && py < r1y1;
		if (cond) {
			long r2x0 = zone.getRectB0();
			long r2x1 = zone.getRectB1();
			long r2y0 = zone.getRectB2();
			long r2y1 = zone.getRectB3();
			return !(px > r2x0 && px < r2x1 && py > r2y0 && py < r2y1);
		}
		return false;
	}

	// Fixed-point (16.16) square root by Newton iteration; never returns 0.
	public static int sqrt(long x) {
		// The input and the root are both 16.16. For example, 262144 (4.0) gives 131072 (2.0). For
		// x < 0, the loop is skipped and x comes back unchanged. 0 comes back as 1.
		long b0 = 1 << 16, b1 = x, b2 = 0;
		if (x > 0) {
			// The 1000 limit bounds the loop when integer Newton steps never settle on a single
			// value.
			while (b0 != b1 && b2 < 1000) {
				b0 = b1;
				b1 = (b1 + (x << 16) / b1) >> 1;
				b2++;
			}
		}
		if (b1 == 0) b1 = 1;
		return (int)b1;
	}

	/**
	 * a stays where it is and b is moved to 5.5 from a. It returns false if the pucks are the
	 * same, inactive, coincident after the nudge or already 5.0 or more apart.
	 */
	private boolean pushApart(FlagState a, FlagState b, boolean clampHole) {
		if (a.getMode() == b.getMode()) return false;
		if (!a.isActive() || !b.isActive()) return false;

		int ax = a.getPositionX();
		int ay = a.getPositionY();
		int bx = b.getPositionX();
		int by = b.getPositionY();

		// A nudge of 1/256 gives a direction for the push when the pucks sit on the same spot.
		if (ax == bx && ay == by) bx += 256;

		long dx = bx - ax;
		long dy = by - ay;
		long distSq = dx * dx + dy * dy;
		if (distSq == 0 || distSq >= 107374182400L) return false;

		// Push b out to a distance of 5.5 from a
		long scale = 23622320128L / sqrt(distSq >> 16);
		int origX = b.getPositionX();
		int origY = b.getPositionY();

		// The scale is 5.5 divided by the distance. At a distance of 4.0, it is 90112 (1.375),
		// which stretches the offset to 5.5.
		bx = (int)(ax + (dx * scale >> 16));
		by = (int)(ay + (dy * scale >> 16));
		b.setPositionX(bx);
		b.setPositionY(by);

		// clamp to table boundaries
		int fixX = 0, fixY = 0;
		// A push past a cushion line is replaced by a 1.0 step inward from b's previous position.
		if (b.getPositionX() < CUSHION_MIN_X) fixX = 0x10000;
		if (b.getPositionX() > CUSHION_MAX_X) fixX = -0x10000;
		if (b.getPositionY() < CUSHION_MIN_Y) fixY = 0x10000;
		if (b.getPositionY() > CUSHION_MAX_Y) fixY = -0x10000;

		// optionally allow a puck inside a pocket zone to stay beyond the cushions
		boolean outside = false;
		if (clampHole) {
			for (int h = 0; h < OBSTACLE_COUNT; h++) {
				if (isInsideZone(b, obstacles[h])) {
					outside = true;
					break;
				}
			}
		}
		// The recursion repeats the push from the shifted spot. Each level moves b another 1.0
		// inward until the push lands inside the table, the pucks are 5.0 or more apart, or b lies
		// in a pocket zone (only when clampHole is true).
		if (!outside && (fixX != 0 || fixY != 0)) {
			b.setPositionX(origX + fixX);
			b.setPositionY(origY + fixY);
			pushApart(a, b, clampHole);
		}
		return true;
	}

	/**
	 * True when puck curIdx is active and its centre lies less than 5.0 from the active cue puck.
	 */
	public final boolean isWithinReach(int prevIdx, int curIdx) {
		FlagState a = pucks[0];
		FlagState b = pucks[curIdx];
		if (a.getMode() == b.getMode()) return false;
		if (!a.isActive() || !b.isActive()) return false;

		long dx = (long) a.getPositionX() - b.getPositionX();
		long dy = (long) a.getPositionY() - b.getPositionY();
		return dx * dx + dy * dy < 107374182400L;
	}
}
