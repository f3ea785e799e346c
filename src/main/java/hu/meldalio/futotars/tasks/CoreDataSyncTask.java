/*
 * Pulls changed reference data from the backend and mirrors it into SQLite. syncCoreData sends the
 * stored sync marker from UserPrefs; saveResponse applies every deletion and save list in one
 * transaction, and only when that commits is the marker advanced with setCoreDataSync. A failed
 * save leaves the marker unchanged, so the next call sends the old marker again.
 */
package hu.meldalio.futotars.tasks;

import android.database.sqlite.SQLiteDatabase;

import hu.meldalio.futotars.collection.DataManager;
import hu.meldalio.futotars.collection.UserPrefs;
import hu.meldalio.futotars.collection.dao.ClientPropertyDao;
import hu.meldalio.futotars.collection.dao.NewsDao;
import hu.meldalio.futotars.collection.dao.RaceDao;
import hu.meldalio.futotars.collection.dao.SportDao;
import hu.meldalio.futotars.collection.dao.TrainingPlanDao;
import hu.meldalio.futotars.util.AppLogger;
import hu.meldalio.futotarsbackend.ApiException;
import hu.meldalio.futotarsbackend.api.CoreDataApi;
import hu.meldalio.futotarsbackend.model.ClientProperty;
import hu.meldalio.futotarsbackend.model.CoreDataSyncResponse;
import hu.meldalio.futotarsbackend.model.News;
import hu.meldalio.futotarsbackend.model.Race;
import hu.meldalio.futotarsbackend.model.Sport;
import hu.meldalio.futotarsbackend.model.SportUnitType;
import hu.meldalio.futotarsbackend.model.TrainingPlan;
import hu.meldalio.futotarsbackend.model.TrainingPlanDay;
import hu.meldalio.futotarsbackend.model.TrainingPlanDayUnit;
import hu.meldalio.futotarsbackend.model.TrainingPlanType;

public class CoreDataSyncTask {

    /**
     * Returns true on every path; an ApiException is logged and skips both saving and the marker
     * update.
     */
    public static boolean syncCoreData() {

        CoreDataApi api = new CoreDataApi();

        try {

            CoreDataSyncResponse response = api.syncCoreData(UserPrefs.getCoreDataSync());

            if (saveResponse(response)) {
                UserPrefs.setCoreDataSync();
            }

        } catch (ApiException e) {
            AppLogger.logException(e);
        }

        return true;
    }

    /**
     * Applies the lists in a fixed order: client properties, sports, sport unit types, news,
     * races, training plans, plan types, plan days, day units; for each kind, deletions run before
     * saves.
     */
    private static boolean saveResponse(CoreDataSyncResponse response) {

        DataManager dataManager = DataManager.getInstance();
        SQLiteDatabase db = dataManager.openDatabase();
        db.beginTransaction();
        try {
            // Each DAO is chosen by the type it is assigned to; the getter names do not match the
            // types they return.
            ClientPropertyDao clientPropertyDao = dataManager.getSessionDao();
            // No list is null-checked, so a null list throws, is caught below, and rolls back the
            // whole sync.
            for(Long clientPropertyId: response.getDeletedClientProperties()) {
                clientPropertyDao.deleteById(db, clientPropertyId);
            }
            for(ClientProperty clientProperty: response.getClientProperties()) {
                clientPropertyDao.save(db, clientProperty);
            }

            SportDao sportRepository = dataManager.getPlanDao();
            for(Long sportId: response.getDeletedSports()) {
                sportRepository.deleteSportById(db, sportId);
            }
            for(Sport sport: response.getSports()) {
                sportRepository.saveSport(db, sport);
            }

            for(Long sportUnitTypeId: response.getDeletedSportUnitTypes()) {
                sportRepository.deleteSportUnitTypeById(db, sportUnitTypeId);
            }
            for(SportUnitType sportUnitType: response.getSportUnitTypes()) {
                sportRepository.saveSportUnitType(db, sportUnitType);
            }

            NewsDao newsDao = dataManager.getLapDao();
            for(Long newsId: response.getDeletedNews()) {
                newsDao.deleteById(db, newsId);
            }
            for(News news: response.getNews()) {
                newsDao.save(db, news);
            }

            RaceDao raceDao = dataManager.getWorkoutDao();
            for(Long raceId: response.getDeletedRaces()) {
                raceDao.deleteById(db, raceId);
            }
            for(Race race: response.getRaces()) {
                raceDao.save(db, race);
            }
            // Made directly rather than taken from DataManager.
            TrainingPlanDao trainingPlanDao = new TrainingPlanDao();
            for(Long trainingPlanId: response.getDeletedTrainingPlans()) {
                trainingPlanDao.deletePlan(db, trainingPlanId);
            }
            for(TrainingPlan trainingPlan: response.getTrainingPlans()) {
                trainingPlanDao.savePlan(db, trainingPlan);
            }
            for(Long trainingPlanTypeId: response.getDeletedTrainingPlanTypes()) {
                trainingPlanDao.deleteType(db, trainingPlanTypeId);
            }
            for(TrainingPlanType trainingPlanType: response.getTrainingPlanTypes()) {
                trainingPlanDao.saveType(db, trainingPlanType);

            }
            for(Long trainingPlanDayId: response.getDeletedTrainingPlanDays()) {
                trainingPlanDao.deleteDay(db, trainingPlanDayId);
            }
            for(TrainingPlanDay trainingPlanDay: response.getTrainingPlanDays()) {
                trainingPlanDao.saveDay(db, trainingPlanDay);
            }
            for(Long unitId: response.getDeletedTrainingPlanDayUnits()) {
                trainingPlanDao.deleteUnit(db, unitId);
            }
            for(TrainingPlanDayUnit planUnit: response.getTrainingPlanDayUnits()) {
                trainingPlanDao.saveUnit(db, planUnit);
            }
            // Marking the transaction successful is what lets endTransaction commit; the return
            // value is kept while the finally block runs.
            db.setTransactionSuccessful();
            AppLogger.logInfo(new Object[]{"Core data sync finished"});
            return true;
        } catch (Exception e) {
            // Any exception rolls back all kinds, including ones already applied, and leads to
            // false, so the marker stays put.
            AppLogger.logException(e);
        } finally {
            db.endTransaction();
            // Runs on both paths, after endTransaction has committed or rolled back.
            dataManager.closeDatabase();
        }
        return false;
    }
}
