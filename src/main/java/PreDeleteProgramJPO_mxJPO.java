import java.util.Arrays;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 *  Predelete - stashes the basic infos of the object to delete
 */
public final class PreDeleteProgramJPO_mxJPO {
    // Create logger
    private static final XLogger _logger = XLoggerFactory.getXLogger("PreDeleteProgramJPO");

    /**
     * Selects common to business objects and relationships; the business object branch adds
     * _BObasics on top of these.
     */
    private static List<String> _RELbasics = Arrays.asList("type","name","owner","id","organization","project","physicalid","logicalid","majorid","cestamp","updatestamp","interface","modified","originated");
    private static List<String> _BObasics = Arrays.asList("revision","description","policy","current");

    /**
     * Stashes the select data of the business object or relationship to delete.
     * @param context the eMatrix <code>Context</code> object
     * @param args args[0] holds the id of the object to delete
     */
    public static int mxMain (Context context, String[] args) throws Exception {

        // #### DEBUG
        _logger.info("-- PreDeleteProgramJPO execution --");

        // -----------------------------------------------------------------------------------------------

        // Object 2 Delete
        String objectId = args[0];
        // args must hold at least one element, or reading args[0] throws.
        _logger.info("PreDeleteProgramJPO - input objectid : {}", objectId);


        // * With ObjectID get current object type
        if(BusinessObject.exists(context, objectId)) {
            // Cool, its a BusinesObj
            _logger.info("PreDeleteProgramJPO - Stashing a BusinessObject");

            // Search values for Stash
            StringList busSelects= new StringList();
            busSelects.addAll(_RELbasics);
            busSelects.addAll(_BObasics);
            // Attrbs
            busSelects.add("attribute[].value");

            // Do the magic
            BusinessObjectWithSelect myBusObjResults = (BusinessObjectWithSelect) BusinessObject.getSelectBusinessObjectData(context, new String[] {objectId}, busSelects).firstElement();
            printObjectInfosForDebug(myBusObjResults.getSelectData());

            // Write in Smap
			_logger.debug("   BO stashed : " + objectId);
            // The stash entry is keyed by the object id, so the same id is needed to read it back.
            context.stash(objectId,myBusObjResults.getSelectHolder());

        } else if(Relationship.exists(context, objectId)) {
            // Cool, its a Relationship
            _logger.info("PreDeleteProgramJPO - Stashing a Relationship");

            // Search values for Stash
            StringList relSelects= new StringList();
            // Basic infos
            relSelects.addAll(_RELbasics);
            // Objects connected
            relSelects.add("from");
            relSelects.add("to");
            // Object peer
            relSelects.add("to.physicalid");
            // Attrbs
            relSelects.add("attribute[].value");

            // Do the magic
            RelationshipWithSelect myObjResults = (RelationshipWithSelect) Relationship.getSelectRelationshipData(context, new String[] {objectId}, relSelects).firstElement();
            printObjectInfosForDebug(myObjResults.getSelectData());

            // Write in Smap
			_logger.debug("   Rel stashed : " + objectId);
            // Keyed by the relationship id, like the business object branch.
            context.stash(objectId,myObjResults.getSelectHolder());

        } else {
            // No luck
            _logger.info("PreDeleteProgramJPO - Object type is not supported, nothing to stash.");
        }

        // #### DEBUG
        _logger.info("-- PreDeleteProgramJPO end --");

        // Always returns 0, also when the id is neither a business object nor a relationship.
        return 0;
    }


    /**
     * Logs every selected key and value at debug level, with bracketed keys shortened to their
     * bracket content.
     */
    public static void printObjectInfosForDebug(Map<String,String> inMap) {
        _logger.debug("PreDeleteProgramJPO -- object infos --");
        inMap.entrySet().stream().forEach(s -> {
            String _k = s.getKey();
            // Manipulate keys
            if (_k.contains("[")) {
                // Keeps the text between the first '[' and the first ']', e.g.
                // "attribute[Weight].value" gives "Weight"; assumes a ']' follows the '['.
                _k = _k.substring(_k.indexOf('[') + 1, _k.indexOf(']'));
            }

            _logger.debug(".. entry : {} / {} ",_k, s.getValue());
        });
    }

}
