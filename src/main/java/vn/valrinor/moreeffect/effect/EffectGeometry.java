/*
 * Turns an effect definition into the world positions where particles appear for one animation
 * tick. buildPoints raises the origin by the height offset from EffectHeights, derives a rotation
 * angle and a particle budget, then dispatches on shape to a builder that appends to one shared
 * list. The outline shapes draw their edges through sampleLine. The circle, square, cube, sphere,
 * star and arcane shapes turn their offsets about the vertical axis through rotated. Random
 * scatter is seeded from the definition's fields, so a still effect keeps the same layout on every
 * call.
 */
package vn.valrinor.moreeffect.effect;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

import org.bukkit.Location;
import org.bukkit.util.Vector;

public final class EffectGeometry {

    private EffectGeometry() {
    }

    public static List<Location> buildPoints(Location origin, EffectDefinition effectDefinition, long animationTick,
            double densityMultiplier, boolean animated) {
        List<Location> points = new ArrayList<>();
        double height = EffectHeights.resolveOffset(effectDefinition.heightToken());
        Location base = origin.clone().add(0.0D, height, 0.0D);
        double radius = effectDefinition.size();
        // The shape turns 0.14 radians per tick, so at tick 10 it sits 1.4 radians from its
        // starting angle.
        double rotation = animated ? animationTick * 0.14D : 0.0D;
        // The amount is scaled by density and rounded, with at least 4 points. With the default
        // amount of 18, a density of 1.0 gives 18, while 0.1 gives round(1.8) = 2, which is raised
        // to 4.
        int particleBudget = Math.max(4, (int) Math.round(effectDefinition.amount() * densityMultiplier));
        // Using tick 0 when not animated keeps the random layout fixed. When animated, the seed
        // changes every tick, so the scatter is redrawn each time.
        long randomSeed = resolveSeed(effectDefinition, animated ? animationTick : 0L);
        switch (effectDefinition.shape()) {
            case CIRCLE -> createCircle(points, base, radius, rotation, particleBudget);
            // The budget is spread over 4 edges. With a budget of 18, each edge gets 4 steps,
            // which is 5 points per edge including both corners.
            case SQUARE -> createSquare(points, base, radius, rotation, Math.max(1, particleBudget / 4));
            // A cube has 12 edges, so a budget of 18 gives 1 step per edge, meaning only the two
            // corner points.
            case CUBE -> createCube(points, base, radius, rotation, Math.max(1, particleBudget / 12));
            case GLOBULAR -> createSphere(points, base, radius, rotation, particleBudget);
            case RANDOM -> createRandom(points, base, radius, particleBudget, randomSeed);
            // A star has 10 edges, since buildStarVertices returns 10 alternating tips and
            // notches.
            case STAR -> createStar(points, base, radius, rotation, Math.max(1, particleBudget / 10));
            case STAR2 -> createArcaneCircle(points, base, radius, rotation, particleBudget);
            default -> {
            }
        }
        return points;
    }

    private static void createCircle(List<Location> points, Location base, double radius, double rotation, int count) {
        for (int index = 0; index < count; index++) {
            double angle = rotation + (Math.PI * 2.0D * index / count);
            points.add(base.clone().add(rotated(angle, radius, 0.0D)));
        }
    }

    /**
     * Corners sit at (±radius, ±radius) before rotation, so radius is half the side length. Each
     * corner is sampled twice, once as the end of one edge and once as the start of the next.
     */
    private static void createSquare(List<Location> points, Location base, double radius, double rotation,
            int lineSteps) {
        List<Vector> corners = List.of(
                rotated(rotation, radius, radius),
                rotated(rotation, -radius, radius),
                rotated(rotation, -radius, -radius),
                rotated(rotation, radius, -radius));
        for (int index = 0; index < corners.size(); index++) {
            Vector start = corners.get(index);
            Vector end = corners.get((index + 1) % corners.size());
            sampleLine(base.clone().add(start), base.clone().add(end), lineSteps, points);
        }
    }

    private static void createCube(List<Location> points, Location base, double radius, double rotation, int lineSteps) {
        List<Vector> bottom = List.of(
                rotated(rotation, radius, radius).setY(-radius),
                rotated(rotation, -radius, radius).setY(-radius),
                rotated(rotation, -radius, -radius).setY(-radius),
                rotated(rotation, radius, -radius).setY(-radius));
        List<Vector> top = List.of(
                rotated(rotation, radius, radius).setY(radius),
                rotated(rotation, -radius, radius).setY(radius),
                rotated(rotation, -radius, -radius).setY(radius),
                rotated(rotation, radius, -radius).setY(radius));

        // Each pass draws one bottom edge, one top edge and one vertical edge. The vertical edge
        // uses one fewer step, but never fewer than 1, because sampleLine divides by steps.
        for (int index = 0; index < 4; index++) {
            sampleLine(base.clone().add(bottom.get(index)), base.clone().add(bottom.get((index + 1) % 4)), lineSteps,
                    points);
            sampleLine(base.clone().add(top.get(index)), base.clone().add(top.get((index + 1) % 4)), lineSteps, points);
            sampleLine(base.clone().add(bottom.get(index)), base.clone().add(top.get(index)), Math.max(1, lineSteps - 1),
                    points);
        }
    }

    private static void createSphere(List<Location> points, Location base, double radius, double rotation,
            int particleBudget) {
        // With a budget of 18, there are 3 latitude bands (sqrt of 9) and max(6, 18 / 3) = 6
        // longitudes. The inclusive loop makes 4 rings of 6, which is 24 points.
        int latitudes = Math.max(3, (int) Math.sqrt(particleBudget / 2.0D));
        int longitudes = Math.max(6, particleBudget / latitudes);
        for (int latitude = 0; latitude <= latitudes; latitude++) {
            double phi = Math.PI * latitude / latitudes;
            // At the two poles sin(phi) is 0 or almost 0, so every longitude on those rings lands
            // on nearly the same point.
            double ringRadius = Math.sin(phi) * radius;
            double y = Math.cos(phi) * radius;
            for (int longitude = 0; longitude < longitudes; longitude++) {
                double angle = rotation + (Math.PI * 2.0D * longitude / longitudes);
                Vector vector = rotated(angle, ringRadius, 0.0D).setY(y);
                points.add(base.clone().add(vector));
            }
        }
    }

    private static void createRandom(List<Location> points, Location base, double radius, int count, long seed) {
        Random random = new Random(seed);
        for (int index = 0; index < count; index++) {
            // nextDouble(origin, bound) throws IllegalArgumentException unless bound is greater
            // than origin. The radius must therefore exceed 0.2 for the distance draw and be
            // positive for the height draw.
            double angle = random.nextDouble(0.0D, Math.PI * 2.0D);
            double distance = random.nextDouble(0.2D, radius);
            double x = Math.cos(angle) * distance;
            double z = Math.sin(angle) * distance;
            double y = random.nextDouble(-(radius * 0.5D), radius * 0.5D);
            points.add(base.clone().add(x, y, z));
        }
    }

    private static void createStar(List<Location> points, Location base, double radius, double rotation, int lineSteps) {
        List<Vector> starPoints = buildStarVertices(radius, rotation, 0.45D);

        for (int index = 0; index < starPoints.size(); index++) {
            Vector start = starPoints.get(index);
            Vector end = starPoints.get((index + 1) % starPoints.size());
            sampleLine(base.clone().add(start), base.clone().add(end), lineSteps, points);
        }
    }

    /**
     * Draws three concentric rings, with the middle ring turning the opposite way and the inner
     * ring at 0.8 times the speed. It then adds a pentagram and eight short radial marks.
     */
    private static void createArcaneCircle(List<Location> points, Location base, double radius, double rotation,
            int particleBudget) {
        createCircle(points, base, radius, rotation, Math.max(12, particleBudget));
        createCircle(points, base, radius * 0.72D, -rotation, Math.max(8, (int) (particleBudget * 0.75D)));
        createCircle(points, base, radius * 0.38D, rotation * 0.8D, Math.max(6, (int) (particleBudget * 0.55D)));

        List<Vector> outerVertices = new ArrayList<>();
        for (int index = 0; index < 5; index++) {
            // Subtracting pi/2 puts the first vertex on the negative z axis when the rotation is
            // 0.
            double angle = rotation + (Math.PI * 2.0D * index / 5.0D) - Math.PI / 2.0D;
            outerVertices.add(rotated(angle, radius * 0.82D, 0.0D));
        }

        int starSteps = Math.max(3, particleBudget / 10);
        for (int index = 0; index < outerVertices.size(); index++) {
            Vector start = outerVertices.get(index);
            // Joining each vertex to the one two places ahead traces the five crossing lines of a
            // pentagram, not a pentagon.
            Vector end = outerVertices.get((index + 2) % outerVertices.size());
            sampleLine(base.clone().add(start), base.clone().add(end), starSteps, points);
        }

        for (int index = 0; index < 8; index++) {
            double angle = rotation + (Math.PI * 2.0D * index / 8.0D);
            Vector rune = rotated(angle, radius * 0.92D, 0.0D);
            // Each mark runs from about 0.846 to 0.957 of the radius (0.92 × 0.92 to 0.92 × 1.04).
            // Two steps give three points per mark.
            sampleLine(base.clone().add(rune.clone().multiply(0.92D)), base.clone().add(rune.clone().multiply(1.04D)),
                    2, points);
        }
    }

    private static List<Vector> buildStarVertices(double radius, double rotation, double innerScale) {
        List<Vector> vertices = new ArrayList<>();
        for (int index = 0; index < 5; index++) {
            double outerAngle = rotation + (Math.PI * 2.0D * index / 5.0D) - Math.PI / 2.0D;
            // Each inner notch sits 36 degrees past its outer tip at innerScale times the radius.
            // The list alternates tip and notch around the star.
            double innerAngle = outerAngle + (Math.PI * 2.0D / 10.0D);
            vertices.add(rotated(outerAngle, radius, 0.0D));
            vertices.add(rotated(innerAngle, radius * innerScale, 0.0D));
        }
        return vertices;
    }

    /**
     * Adds steps + 1 evenly spaced points, including both ends. The step count must be at least 1,
     * since the delta is divided by it.
     */
    private static void sampleLine(Location start, Location end, int steps, List<Location> collector) {
        Vector delta = end.toVector().subtract(start.toVector()).multiply(1.0D / steps);
        for (int step = 0; step <= steps; step++) {
            collector.add(start.clone().add(delta.clone().multiply(step)));
        }
    }

    /**
     * Rotates the horizontal offset (x, z) by the angle about the vertical axis and returns it
     * with y set to 0. Callers set y afterwards where needed.
     */
    private static Vector rotated(double angle, double x, double z) {
        double cosine = Math.cos(angle);
        double sine = Math.sin(angle);
        return new Vector(x * cosine - z * sine, 0.0D, x * sine + z * cosine);
    }

    private static long resolveSeed(EffectDefinition effectDefinition, long animationTick) {
        // Objects.hash returns an int, which is widened to long. Lowercasing makes particle and
        // height keys that differ only in case give the same seed.
        return Objects.hash(
                effectDefinition.id(),
                effectDefinition.particleKey().toLowerCase(Locale.ROOT),
                effectDefinition.shape(),
                effectDefinition.size(),
                effectDefinition.heightToken().toLowerCase(Locale.ROOT),
                effectDefinition.amount(),
                animationTick);
    }
}
