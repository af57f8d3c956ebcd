/**
 * Holds position, velocity, acceleration and impulse as three-int arrays, plus one saved position.
 * All of them start at zero. integrate advances the state by one step, and savePosition and
 * restorePosition let a caller try a move and undo it. Only acceleration and impulse have clear
 * methods, and those ignore their arguments.
 */
public class PhysicsBody {
    private int[] position;
    private int[] velocity;
    private int[] acceleration;
    private int[] impulse;
    private int[] savedPosition;

    public PhysicsBody() {
        this.position = new int[3];
        this.velocity = new int[3];
        this.acceleration = new int[3];
        this.impulse = new int[3];
        this.savedPosition = new int[3];
        this.position[0] = 0;
        this.position[1] = 0;
        this.position[2] = 0;
        this.velocity[0] = 0;
        this.velocity[1] = 0;
        this.velocity[2] = 0;
        this.acceleration[0] = 0;
        this.acceleration[1] = 0;
        this.acceleration[2] = 0;
        this.impulse[0] = 0;
        this.impulse[1] = 0;
        this.impulse[2] = 0;
        this.savedPosition[0] = 0;
        this.savedPosition[1] = 0;
        this.savedPosition[2] = 0;
    }

    public final void setVelocity(int x, int y, int z) {
        this.velocity[0] = x;
        this.velocity[1] = y;
        this.velocity[2] = z;
    }

    public final void setVelocityX(int x) {
        this.velocity[0] = x;
    }

    public final void setVelocityY(int y) {
        this.velocity[1] = y;
    }

    public final int getVelocityX() {
        return this.velocity[0];
    }

    public final int getVelocityY() {
        return this.velocity[1];
    }

    public final int getVelocityZ() {
        return this.velocity[2];
    }

    /**
     * The arguments are ignored; all three components become zero.
     */
    public final void clearAcceleration(int x, int y, int z) {
        this.acceleration[0] = 0;
        this.acceleration[1] = 0;
        this.acceleration[2] = 0;
    }

    public final void setAccelX(int x) {
        this.acceleration[0] = x;
    }

    public final void setAccelY(int y) {
        this.acceleration[1] = y;
    }

    public final void setAccelZ(int z) {
        this.acceleration[2] = z;
    }

    public final int getAccelX() {
        return this.acceleration[0];
    }

    public final int getAccelY() {
        return this.acceleration[1];
    }

    /**
     * The arguments are ignored; all three impulse components become zero.
     */
    public final void clearImpulse(int x, int y, int z) {
        this.impulse[0] = 0;
        this.impulse[1] = 0;
        this.impulse[2] = 0;
    }

    public final void setPosition(int x, int y, int z) {
        this.position[0] = x;
        this.position[1] = y;
        this.position[2] = z;
    }

    public final void setPositionX(int x) {
        this.position[0] = x;
    }

    public final void setPositionY(int y) {
        this.position[1] = y;
    }

    /**
     * Returns the live array, so writes through it move the body directly.
     */
    public final int[] getPosition() {
        return this.position;
    }

    public final int getPositionX() {
        return this.position[0];
    }

    public final int getPositionY() {
        return this.position[1];
    }

    /**
     * Only the position is snapshotted; velocity and acceleration are not saved.
     */
    public final void savePosition() {
        this.savedPosition[0] = this.position[0];
        this.savedPosition[1] = this.position[1];
        this.savedPosition[2] = this.position[2];
    }

    public final void restorePosition() {
        this.position[0] = this.savedPosition[0];
        this.position[1] = this.savedPosition[1];
        this.position[2] = this.savedPosition[2];
    }

    /**
     * Position moves by the velocity held before this call, and then acceleration is added. From
     * position 0, velocity 2 and acceleration 1, one call gives position 2 and velocity 3, and the
     * next gives position 5 and velocity 4.
     */
    public final void integrate() {
        this.position[0] += this.velocity[0];
        this.position[1] += this.velocity[1];
        this.position[2] += this.velocity[2];
        this.velocity[0] += this.acceleration[0];
        this.velocity[1] += this.acceleration[1];
        this.velocity[2] += this.acceleration[2];
    }
}
