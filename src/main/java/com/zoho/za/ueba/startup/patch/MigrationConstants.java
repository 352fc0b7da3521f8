/*
 * Migration steps and the Start/Finish markers, each with an integer id mirrored as a long value.
 */
package com.zoho.za.ueba.startup.patch;

public enum MigrationConstants {

    DataMigration(0),
    processI8NTableColumnsConfiguration(1),
    processADAPRunStatus(2),
    processADAPDevicesHostType(3),
    processDomainSchedules(4),
    processDomainScheduleClass(5),
    processUniqueEntitiesTable(6),
    processESJavaOPTS(7),
    processTranslationKeys(8),
    processGroupAndMembersSync(9),
    /**
     * No constant has id 10.
     */
    processDuplicateHost(11),
    processADSProductSetting(12),
    processPAM360RunStatus(13),
    processPhotoSyncsSync(14),
    processUEBAComponentsSync(15),
    removeCorruptedModels(16),
    deleteEventDetailsIndex(17),
    deleteOutdatedClusters(18),
    convertMarkovLowerCase(19),
    updatePGModelIdInEntityMapping(20),
    updateStaticPGDetailsForDomains(21),
    fullSyncGroupAndPrimaryGroup(22),
    removeDynamicPGFeatures(23),
    convertScheduleReportsMailConfiguration(24),
    convertAlertMailConfiguration(25),
    deleteUnwantedESIndexRTA(26),
    removeDynamicPGFeaturesForFileNotAllowedToRun(27),

    /**
     * Start and Finish reuse ids 0 and 1, which DataMigration and
     * processI8NTableColumnsConfiguration already hold.
     */
    Start(0),
    Finish(1);

    public int id;
    public Long value;
    MigrationConstants(int initialValue){
        this.id = initialValue;
        this.value = (long)initialValue;
    }
    /**
     * Returns the id of the first constant whose value equals the mask, which is the mask itself
     * because value mirrors id, or -1 if none matches. Mask 0 hits DataMigration before Start.
     */
    public static int getIntValue(Long maskValue) {
        for (int i = 0; i < values().length; i++) {
            if(values()[i].value.longValue() == maskValue) {
                return values()[i].id;
            }
        }
        return -1;

    }

}
