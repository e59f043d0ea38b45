package com.garsavo.opmw.containers;

import com.google.gson.JsonObject;

import java.util.ArrayList;

/**
 * An Assignment fixed to type "testset", the same literal as SyncSection.ASSESSMENT_SETS.
 */
public class AssessmentSet extends Assignment {

    /**
     * Many adjacent parameters share a type, such as position and position1, the checksums and the
     * strings, so a misordered call still compiles.
     */
    public AssessmentSet(int id,
                         int courseId,
                         String name,
                         String description,
                         int size,
                         int version,
                         boolean restricted,
                         boolean activated,
                         String fileName,
                         int thumbnailFileSize,
                         int downloadFileSize,
                         String serverChecksum,
                         String localChecksum,
                         String thumbnailFilename,
                         boolean countAsProgress,
                         double latitude,
                         double longitude,
                         int latitudeRadius,
                         int longitudeRadius,
                         String location,
                         boolean setAsHomepage,
                         String visibility,
                         boolean learningDotPath,
                         String playerConfig,
                         String shared,
                         int position,
                         boolean viewAsPdf,
                         String orientation,
                         ArrayList<Integer> nuggetIds,
                         ArrayList<TestInfo> testsInfo,
                         String fmsAbility,
                         String itemLocking,
                         String shuffle,
                         String accessLength,
                         boolean completableVisible,
                         int position1,
                         String look,
                         String viewingMode,
                         String closed,
                         boolean languageToggle,
                         String clientHideZero,
                         int playerId,
                         int templateId,
                         JsonObject importedData) {

        // Arguments pass through in the order given. Fixed values, such as the empty strings, 0
        // and "na", fill the slots this class does not take.
        super(id, courseId, name, description, size, version, restricted, "testset", activated, "", 0,
                fileName, thumbnailFileSize, downloadFileSize, serverChecksum, localChecksum, thumbnailFilename, countAsProgress,
                latitude, longitude, latitudeRadius, longitudeRadius, location, setAsHomepage, visibility, "", "",
                learningDotPath, playerConfig, shared, position,
                viewAsPdf, orientation, nuggetIds, testsInfo, fmsAbility, itemLocking, shuffle, accessLength,
                completableVisible, position1, look, viewingMode, closed, languageToggle, clientHideZero, "", "", playerId,
                "na", importedData);
        // templateId is not among the super arguments, so it is applied after construction.
        this.setTemplateId(templateId);
    }
}
