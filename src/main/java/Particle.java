/**
 * One particle of a ParticleEmitter: position, velocity, acceleration, remaining life and size.
 */
public class Particle {
    int x, y, velocityX, velocityY, accel, life, size, diameter;
    boolean active;
}
