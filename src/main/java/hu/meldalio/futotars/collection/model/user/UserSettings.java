/*
 * Extends the backend Settings with app defaults, a copy constructor, an edit-comparison method
 * and conversions from countdown and announcement-frequency choices to numbers. The three static
 * maps are filled once in the static initializer and afterwards only read, so every instance
 * shares them and they are not part of serialized state. The three number getters return null when
 * the choice is unset, when it is OFF, and when the map has no entry for it. Callers must
 * therefore treat null as disabled.
 */
package hu.meldalio.futotars.collection.model.user;

import hu.meldalio.futotarsbackend.model.Settings;

import java.io.Serializable;
import java.util.HashMap;

public class UserSettings extends Settings implements Serializable {
    /**
     * Countdown choice to seconds; for example S15 maps to 15. OFF has no entry because
     * getCountdownSeconds returns before looking it up.
     */
    private static final HashMap<CountdownEnumEnum, Integer> countdownSeconds = new HashMap<CountdownEnumEnum, Integer>();
    /**
     * Announcement interval choice to minutes. Each entry matches the number in its name except
     * COOPER, which maps to 12.
     */
    private static final HashMap<AnnouncementFrequencyMinutesEnumEnum, Integer> minuteFrequencies = new HashMap<AnnouncementFrequencyMinutesEnumEnum, Integer>();
    /**
     * Only KM1, KM5 and KM10 are mapped; any other constant makes getKmFrequency return null.
     */
    private static final HashMap<AnnouncementFrequencyKmsEnumEnum, Integer> kmFrequencies = new HashMap<AnnouncementFrequencyKmsEnumEnum, Integer>();

    static {
        countdownSeconds.put(CountdownEnumEnum.S5, 5);
        countdownSeconds.put(CountdownEnumEnum.S10, 10);
        countdownSeconds.put(CountdownEnumEnum.S15, 15);
        countdownSeconds.put(CountdownEnumEnum.S20, 20);
        countdownSeconds.put(CountdownEnumEnum.S25, 25);
        countdownSeconds.put(CountdownEnumEnum.S30, 30);

        minuteFrequencies.put(AnnouncementFrequencyMinutesEnumEnum.M1, 1);
        minuteFrequencies.put(AnnouncementFrequencyMinutesEnumEnum.M2, 2);
        minuteFrequencies.put(AnnouncementFrequencyMinutesEnumEnum.M3, 3);
        minuteFrequencies.put(AnnouncementFrequencyMinutesEnumEnum.M4, 4);
        minuteFrequencies.put(AnnouncementFrequencyMinutesEnumEnum.M5, 5);
        minuteFrequencies.put(AnnouncementFrequencyMinutesEnumEnum.M6, 6);
        minuteFrequencies.put(AnnouncementFrequencyMinutesEnumEnum.M7, 7);
        minuteFrequencies.put(AnnouncementFrequencyMinutesEnumEnum.M8, 8);
        minuteFrequencies.put(AnnouncementFrequencyMinutesEnumEnum.M9, 9);
        minuteFrequencies.put(AnnouncementFrequencyMinutesEnumEnum.M10, 10);
        minuteFrequencies.put(AnnouncementFrequencyMinutesEnumEnum.COOPER, 12);
        minuteFrequencies.put(AnnouncementFrequencyMinutesEnumEnum.M15, 15);
        minuteFrequencies.put(AnnouncementFrequencyMinutesEnumEnum.M30, 30);

        kmFrequencies.put(AnnouncementFrequencyKmsEnumEnum.KM1, 1);
        kmFrequencies.put(AnnouncementFrequencyKmsEnumEnum.KM5, 5);
        kmFrequencies.put(AnnouncementFrequencyKmsEnumEnum.KM10, 10);
    }

    /**
     * Defaults for a new user. All five announcements are on, distance announcements use KM1 and
     * time-based ones are OFF. Volume is 100, the countdown is S10, sounds are on, sync is Wi-Fi
     * only, FACT data is shared to FRIENDS, the race reminder is OFF and no training reminder
     * times are set. With these values getKmFrequency returns 1, getMinuteFrequency returns null
     * and getCountdownSeconds returns 10. userId is set to 0, while the record id is left unset.
     */
    public UserSettings() {
        this.setUserId(0L);
        this.setSoundsOff(false);
        this.setAnnounceAverageSpeed(true);
        this.setAnnounceDistance(true);
        this.setAnnouncePaceChange(true);
        this.setAnnounceSpeed(true);
        this.setAnnounceTime(true);
        this.setAnnouncementFrequencyKmsEnum(AnnouncementFrequencyKmsEnumEnum.KM1);
        this.setAnnouncementFrequencyMinutesEnum(AnnouncementFrequencyMinutesEnumEnum.OFF);
        this.setAnnouncementVolume(100);
        this.setAudioPlaybackWhenDuckingEnum(AudioPlaybackWhenDuckingEnumEnum.SUSPEND);
        this.setCountdownEnum(CountdownEnumEnum.S10);
        this.setDelayBeforeTraining(true);
        this.setDisableMeasurementOnIdle(true);
        this.setHideTips(true);
        this.setRaceReminderEnum(RaceReminderEnumEnum.OFF);
        this.setSharedDataEnum(SharedDataEnumEnum.FACT);
        this.setTrainingReminderWeekdaysTime(null);
        this.setTrainingReminderWeekendsTime(null);
        this.setUpdatedContentPush(true);
        this.setWifiOnlySync(true);
        this.setShareToEnum(ShareToEnumEnum.FRIENDS);
    }

    /**
     * Copies every field, including id and userId. userId is read through the overridden
     * getUserId, so a null on the original becomes 0 on the copy. Because of that, the copy still
     * compares equal under equalsSettings, which ignores userId.
     */
    public UserSettings(UserSettings original) {
        this.setAnnounceAverageSpeed(original.getAnnounceAverageSpeed());
        this.setAnnounceDistance(original.getAnnounceDistance());
        this.setAnnouncePaceChange(original.getAnnouncePaceChange());
        this.setAnnounceSpeed(original.getAnnounceSpeed());
        this.setAnnounceTime(original.getAnnounceTime());
        this.setAnnouncementFrequencyKmsEnum(original.getAnnouncementFrequencyKmsEnum());
        this.setAnnouncementFrequencyMinutesEnum(original.getAnnouncementFrequencyMinutesEnum());
        this.setAnnouncementVolume(original.getAnnouncementVolume());
        this.setAudioPlaybackWhenDuckingEnum(original.getAudioPlaybackWhenDuckingEnum());
        this.setCountdownEnum(original.getCountdownEnum());
        this.setDelayBeforeTraining(original.getDelayBeforeTraining());
        this.setDisableMeasurementOnIdle(original.getDisableMeasurementOnIdle());
        this.setHideTips(original.getHideTips());
        this.setId(original.getId());
        this.setRaceReminderEnum(original.getRaceReminderEnum());
        this.setShareToEnum(original.getShareToEnum());
        this.setSharedDataEnum(original.getSharedDataEnum());
        this.setSoundsOff(original.getSoundsOff());
        this.setTrainingReminderWeekdaysTime(original.getTrainingReminderWeekdaysTime());
        this.setTrainingReminderWeekendsTime(original.getTrainingReminderWeekendsTime());
        this.setUpdatedContentPush(original.getUpdatedContentPush());
        this.setUserId(original.getUserId());
        this.setWifiOnlySync(original.getWifiOnlySync());
    }

    /**
     * For example, S20 gives 20. OFF or an unset choice returns null before the lookup, and a
     * constant missing from countdownSeconds also yields null from HashMap.get.
     */
    public Integer getCountdownSeconds() {
        if (this.getCountdownEnum()==null || this.getCountdownEnum().equals(CountdownEnumEnum.OFF)) return null;
        return countdownSeconds.get(this.getCountdownEnum());
    }

    /**
     * COOPER gives 12 rather than a number taken from its name. OFF, unset or unmapped choices
     * give null.
     */
    public Integer getMinuteFrequency() {
        if (this.getAnnouncementFrequencyMinutesEnum()==null || this.getAnnouncementFrequencyMinutesEnum().equals(AnnouncementFrequencyMinutesEnumEnum.OFF)) return null;
        return minuteFrequencies.get(this.getAnnouncementFrequencyMinutesEnum());
    }

    /**
     * With the default KM1 this returns 1; OFF or an unset choice gives null.
     */
    public Integer getKmFrequency() {
        if (this.getAnnouncementFrequencyKmsEnum()==null || this.getAnnouncementFrequencyKmsEnum().equals(AnnouncementFrequencyKmsEnumEnum.OFF)) return null;
        return kmFrequencies.get(this.getAnnouncementFrequencyKmsEnum());
    }

    /**
     * Compares every user-facing setting: boxed values with equals, where two nulls count as
     * equal, and enums by identity. Neither id nor userId is compared, so a copy belonging to
     * another user still counts as equal. The argument must not be null.
     */
    public boolean equalsSettings(UserSettings personalSettings) {
        if (getAnnounceAverageSpeed() != null ? !getAnnounceAverageSpeed().equals(personalSettings.getAnnounceAverageSpeed()) : personalSettings.getAnnounceAverageSpeed() != null)
            return false;
        if (getAnnounceDistance() != null ? !getAnnounceDistance().equals(personalSettings.getAnnounceDistance()) : personalSettings.getAnnounceDistance() != null)
            return false;
        if (getAnnouncePaceChange() != null ? !getAnnouncePaceChange().equals(personalSettings.getAnnouncePaceChange()) : personalSettings.getAnnouncePaceChange() != null)
            return false;
        if (getAnnounceSpeed() != null ? !getAnnounceSpeed().equals(personalSettings.getAnnounceSpeed()) : personalSettings.getAnnounceSpeed() != null)
            return false;
        if (getAnnounceTime() != null ? !getAnnounceTime().equals(personalSettings.getAnnounceTime()) : personalSettings.getAnnounceTime() != null)
            return false;
        if (getAnnouncementFrequencyKmsEnum() != personalSettings.getAnnouncementFrequencyKmsEnum())
            return false;
        if (getAnnouncementFrequencyMinutesEnum() != personalSettings.getAnnouncementFrequencyMinutesEnum())
            return false;
        if (getAnnouncementVolume() != null ? !getAnnouncementVolume().equals(personalSettings.getAnnouncementVolume()) : personalSettings.getAnnouncementVolume() != null)
            return false;
        if (getAudioPlaybackWhenDuckingEnum() != personalSettings.getAudioPlaybackWhenDuckingEnum())
            return false;
        if (getCountdownEnum() != personalSettings.getCountdownEnum()) return false;
        if (getDelayBeforeTraining() != null ? !getDelayBeforeTraining().equals(personalSettings.getDelayBeforeTraining()) : personalSettings.getDelayBeforeTraining() != null)
            return false;
        if (getDisableMeasurementOnIdle() != null ? !getDisableMeasurementOnIdle().equals(personalSettings.getDisableMeasurementOnIdle()) : personalSettings.getDisableMeasurementOnIdle() != null)
            return false;
        if (getHideTips() != null ? !getHideTips().equals(personalSettings.getHideTips()) : personalSettings.getHideTips() != null)
            return false;
        if (getRaceReminderEnum() != personalSettings.getRaceReminderEnum()) return false;
        if (getShareToEnum() != personalSettings.getShareToEnum()) return false;
        if (getSharedDataEnum() != personalSettings.getSharedDataEnum()) return false;
        if (getSoundsOff() != null ? !getSoundsOff().equals(personalSettings.getSoundsOff()) : personalSettings.getSoundsOff() != null)
            return false;
        if (getTrainingReminderWeekdaysTime() != null ? !getTrainingReminderWeekdaysTime().equals(personalSettings.getTrainingReminderWeekdaysTime()) : personalSettings.getTrainingReminderWeekdaysTime() != null)
            return false;
        if (getTrainingReminderWeekendsTime() != null ? !getTrainingReminderWeekendsTime().equals(personalSettings.getTrainingReminderWeekendsTime()) : personalSettings.getTrainingReminderWeekendsTime() != null)
            return false;
        if (getUpdatedContentPush() != null ? !getUpdatedContentPush().equals(personalSettings.getUpdatedContentPush()) : personalSettings.getUpdatedContentPush() != null)
            return false;
        return getWifiOnlySync() != null ? getWifiOnlySync().equals(personalSettings.getWifiOnlySync()) : personalSettings.getWifiOnlySync() == null;
    }

    /**
     * Replaces a null userId from Settings with 0, so callers that unbox the result never get a
     * NullPointerException. A stored null therefore reads back as 0, in the copy constructor as
     * everywhere else.
     */
    @Override
    public Long getUserId() {
        Long id = super.getUserId();
        return (id==null)?0L:id;
    }

}
