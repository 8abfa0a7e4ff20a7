package standin;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

/**
 * The seed data of the stand-in servers, read from stubs/standin/seed.json: centers, leagues,
 * events, center offers, packages and Action Bowling contests. Day offsets are turned into dates
 * relative to the moment the file is read. It holds no bowlers, no purchases and no promo codes.
 */
final class Seed {
    static final long DAY = 24L * 60 * 60 * 1000;

    static final class CenterSeed {
        int centerId;
        String name;
        String address1;
        String town;
        String phone;
        double latitude;
        double longitude;
        int lanes;
        String providerType;
        boolean activated;
        boolean actionBowling;
    }

    static final class LeagueSeed {
        int leagueId;
        int bowlingAlleyId;
        String leagueName;
        int numberOfTeams;
        int gamesPerWeek;
        String usbcIdentification;
        String schedule;
        boolean active;
        int createdDaysAgo;
    }

    static final class EventSeed {
        int id;
        String eventName;
        String eventLongDescription;
        int startInDays;
        int lengthDays;
        int[] centerIds;
    }

    static final class OfferSeed {
        int id;
        int bowlingAlleyId;
        String description;
        int points;
        int type;
        boolean active;
    }

    static final class PackageSeed {
        int packageId;
        String packageName;
        boolean defaultPackage;
    }

    static final class ContestSeed {
        String id;
        String name;
        String prizeFund;
        int games;
        int[] centerIds;
        int startInDays;
        int lengthDays;
    }

    CenterSeed[] centers;
    LeagueSeed[] leagues;
    EventSeed[] events;
    OfferSeed[] offers;
    PackageSeed[] packages;
    ContestSeed[] contests;
    int laneAdBackground;

    /** When the file was read; the day offsets count from here. */
    transient Date loaded;

    Date day(int offset) {
        return new Date(loaded.getTime() + offset * DAY);
    }

    CenterSeed center(int id) {
        for (CenterSeed c : centers) {
            if (c.centerId == id) {
                return c;
            }
        }
        return null;
    }

    ContestSeed contest(String id) {
        for (ContestSeed c : contests) {
            if (c.id.equals(id)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Reads stubs/standin/seed.json from the working directory (the project's base dir), or else
     * from the project that holds the compiled classes (target/classes/../../stubs).
     */
    static Seed load() {
        File file = new File("stubs/standin/seed.json");
        if (!file.isFile()) {
            try {
                File classes = new File(Seed.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                file = new File(classes.getParentFile().getParentFile(), "stubs/standin/seed.json");
            } catch (URISyntaxException | RuntimeException e) {
                throw new IllegalStateException("seed.json not found", e);
            }
        }
        try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Seed seed = new Gson().fromJson(in, Seed.class);
            seed.loaded = new Date();
            return seed;
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
    }
}
