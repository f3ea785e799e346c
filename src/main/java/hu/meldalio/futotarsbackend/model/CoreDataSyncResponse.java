/*
 * Gson builds this through the implicit no-argument constructor, so the field initializers run
 * first: a list absent from the JSON stays empty, while an explicit JSON null overwrites it with
 * null. The lists come in pairs, the records of one kind followed by a list of Long ids of that
 * kind. SportUnitType, News, TrainingPlanType, TrainingPlanDay and TrainingPlanDayUnit refer to
 * other records through id fields rather than nested objects, so every list arrives flat.
 */
package hu.meldalio.futotarsbackend.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The core data changed since the time asked for, and the ids deleted since then. Every list starts empty.
 */
public class CoreDataSyncResponse {
    @SerializedName("clientProperties")
    private List<ClientProperty> clientProperties = new ArrayList<ClientProperty>();

    /**
     * Empty can mean the JSON held no ids or left the key out; the two cases cannot be told apart
     * here.
     */
    @SerializedName("deletedClientProperties")
    private List<Long> deletedClientProperties = new ArrayList<Long>();

    /**
     * Sport records; News, SportUnitType and TrainingPlanType each point to a Sport only through
     * sportId.
     */
    @SerializedName("sports")
    private List<Sport> sports = new ArrayList<Sport>();

    /**
     * Ids only, as Long, matching the Long id of Sport; no record content comes for deleted items.
     */
    @SerializedName("deletedSports")
    private List<Long> deletedSports = new ArrayList<Long>();

    /**
     * Each SportUnitType carries its sportId, and each TrainingPlanDayUnit names one through
     * sportUnitTypeId.
     */
    @SerializedName("sportUnitTypes")
    private List<SportUnitType> sportUnitTypes = new ArrayList<SportUnitType>();

    @SerializedName("deletedSportUnitTypes")
    private List<Long> deletedSportUnitTypes = new ArrayList<Long>();

    /**
     * News items arrive with their publicFrom and publicTo values; nothing in this class selects
     * items by them.
     */
    @SerializedName("news")
    private List<News> news = new ArrayList<News>();

    @SerializedName("deletedNews")
    private List<Long> deletedNews = new ArrayList<Long>();

    @SerializedName("races")
    private List<Race> races = new ArrayList<Race>();

    @SerializedName("deletedRaces")
    private List<Long> deletedRaces = new ArrayList<Long>();

    /**
     * A plan, its days and the days' units come as three lists, trainingPlans, trainingPlanDays
     * and trainingPlanDayUnits, joined by trainingPlanId and trainingPlanDayId.
     */
    @SerializedName("trainingPlans")
    private List<TrainingPlan> trainingPlans = new ArrayList<TrainingPlan>();

    @SerializedName("deletedTrainingPlans")
    private List<Long> deletedTrainingPlans = new ArrayList<Long>();

    @SerializedName("trainingPlanTypes")
    private List<TrainingPlanType> trainingPlanTypes = new ArrayList<TrainingPlanType>();

    @SerializedName("deletedTrainingPlanTypes")
    private List<Long> deletedTrainingPlanTypes = new ArrayList<Long>();

    /**
     * A TrainingPlanDay names its plan by trainingPlanId, so days of many plans can share this one
     * list, told apart by that id, each with its own position.
     */
    @SerializedName("trainingPlanDays")
    private List<TrainingPlanDay> trainingPlanDays = new ArrayList<TrainingPlanDay>();

    @SerializedName("deletedTrainingPlanDays")
    private List<Long> deletedTrainingPlanDays = new ArrayList<Long>();

    /**
     * Each unit names its day by trainingPlanDayId and its kind by sportUnitTypeId, so the day and
     * unit type lists are needed to read a unit fully.
     */
    @SerializedName("trainingPlanDayUnits")
    private List<TrainingPlanDayUnit> trainingPlanDayUnits = new ArrayList<TrainingPlanDayUnit>();

    @SerializedName("deletedTrainingPlanDayUnits")
    private List<Long> deletedTrainingPlanDayUnits = new ArrayList<Long>();


    /**
     * Getters return the stored list itself, not a copy, so adding to it changes this response;
     * after a JSON null the getter returns null.
     */
    public List<ClientProperty> getClientProperties() {
        return clientProperties;
    }

    /**
     * Setters store the passed list without copying it; later changes the caller makes to that
     * list show through the getter.
     */
    public void setClientProperties(List<ClientProperty> clientProperties) {
        this.clientProperties = clientProperties;
    }

    public List<Long> getDeletedClientProperties() {
        return deletedClientProperties;
    }

    public void setDeletedClientProperties(List<Long> deletedClientProperties) {
        this.deletedClientProperties = deletedClientProperties;
    }

    public List<Sport> getSports() {
        return sports;
    }

    public void setSports(List<Sport> sports) {
        this.sports = sports;
    }

    public List<Long> getDeletedSports() {
        return deletedSports;
    }

    public void setDeletedSports(List<Long> deletedSports) {
        this.deletedSports = deletedSports;
    }

    public List<SportUnitType> getSportUnitTypes() {
        return sportUnitTypes;
    }

    public void setSportUnitTypes(List<SportUnitType> sportUnitTypes) {
        this.sportUnitTypes = sportUnitTypes;
    }

    public List<Long> getDeletedSportUnitTypes() {
        return deletedSportUnitTypes;
    }

    public void setDeletedSportUnitTypes(List<Long> deletedSportUnitTypes) {
        this.deletedSportUnitTypes = deletedSportUnitTypes;
    }

    public List<News> getNews() {
        return news;
    }

    public void setNews(List<News> news) {
        this.news = news;
    }

    public List<Long> getDeletedNews() {
        return deletedNews;
    }

    public void setDeletedNews(List<Long> deletedNews) {
        this.deletedNews = deletedNews;
    }

    public List<Race> getRaces() {
        return races;
    }

    public void setRaces(List<Race> races) {
        this.races = races;
    }

    public List<Long> getDeletedRaces() {
        return deletedRaces;
    }

    public void setDeletedRaces(List<Long> deletedRaces) {
        this.deletedRaces = deletedRaces;
    }

    public List<TrainingPlan> getTrainingPlans() {
        return trainingPlans;
    }

    public void setTrainingPlans(List<TrainingPlan> trainingPlans) {
        this.trainingPlans = trainingPlans;
    }

    public List<Long> getDeletedTrainingPlans() {
        return deletedTrainingPlans;
    }

    public void setDeletedTrainingPlans(List<Long> deletedTrainingPlans) {
        this.deletedTrainingPlans = deletedTrainingPlans;
    }

    public List<TrainingPlanType> getTrainingPlanTypes() {
        return trainingPlanTypes;
    }

    public void setTrainingPlanTypes(List<TrainingPlanType> trainingPlanTypes) {
        this.trainingPlanTypes = trainingPlanTypes;
    }

    public List<Long> getDeletedTrainingPlanTypes() {
        return deletedTrainingPlanTypes;
    }

    public void setDeletedTrainingPlanTypes(List<Long> deletedTrainingPlanTypes) {
        this.deletedTrainingPlanTypes = deletedTrainingPlanTypes;
    }

    public List<TrainingPlanDay> getTrainingPlanDays() {
        return trainingPlanDays;
    }

    public void setTrainingPlanDays(List<TrainingPlanDay> trainingPlanDays) {
        this.trainingPlanDays = trainingPlanDays;
    }

    public List<Long> getDeletedTrainingPlanDays() {
        return deletedTrainingPlanDays;
    }

    public void setDeletedTrainingPlanDays(List<Long> deletedTrainingPlanDays) {
        this.deletedTrainingPlanDays = deletedTrainingPlanDays;
    }

    public List<TrainingPlanDayUnit> getTrainingPlanDayUnits() {
        return trainingPlanDayUnits;
    }

    public void setTrainingPlanDayUnits(List<TrainingPlanDayUnit> trainingPlanDayUnits) {
        this.trainingPlanDayUnits = trainingPlanDayUnits;
    }

    public List<Long> getDeletedTrainingPlanDayUnits() {
        return deletedTrainingPlanDayUnits;
    }

    public void setDeletedTrainingPlanDayUnits(List<Long> deletedTrainingPlanDayUnits) {
        this.deletedTrainingPlanDayUnits = deletedTrainingPlanDayUnits;
    }
}
