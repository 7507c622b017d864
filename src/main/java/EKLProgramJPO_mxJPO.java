/*
 * Runs a rule script for a database event on one business object or relationship and returns the
 * script's result code. mxMain finds the script from the event and name, then reads the
 * transaction report to fill two lists: the event target, which the script executes on, and other
 * new or changed objects, which are only evaluated. It then collects macros from environment
 * variables, runs the script through the execution manager, logs the timing as one JSON line and
 * turns failure codes into user messages. Archive-vault targets, targets deleted in the
 * transaction and targets of unknown type end early with 0.
 */
import com.dassault_systemes.i3dx.kwe.ERKweInstanceImpl;
import com.dassault_systemes.i3dx.kwe.ERKweInstanceImplReadOnly;
import com.dassault_systemes.i3dx.kwe.MessagingUtil;
import com.dassault_systemes.i3dx.kwe.PredicateBoFromInTransaction;
import com.dassault_systemes.knowledge_itfs.IKweDictionary;
import com.dassault_systemes.knowledge_itfs.IKweExecutionManager;
import com.dassault_systemes.knowledge_itfs.IKweInstance;
import com.dassault_systemes.knowledge_itfs.IKweType;
import com.dassault_systemes.knowledge_itfs.KweInterfacesServices;

import jakarta.json.Json;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObjectBuilder;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.ObjectWithSelect;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.MatrixException;
import matrix.util.Pair;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * All members are static, so no state survives between calls except the loggers, the JSON factory
 * and the constant sets; everything else flows through Context and environment variables.
 */
public final class EKLProgramJPO_mxJPO {

	/**
	 * Trace logger for the execution steps; performance figures go to the separate logger below.
	 */
	private static final XLogger _logger = XLoggerFactory.getXLogger("EKLProgramJPO");
	/**
	 * Receives exactly one JSON line per script run, written by metricsLogs after execute returns.
	 */
	private static final XLogger _loggerPerfo = XLoggerFactory.getXLogger("i3DXPerfoLogger");
	/**
	 * Built once with a null configuration map and shared by every call to metricsLogs.
	 */
	private static final JsonBuilderFactory builderFactory = Json.createBuilderFactory(null);

	// define the exit codes:
	//		0 = success No Comment
	//		-3 : failed Comment :: invalid event object / invalid arguments
	//		-2 : failed Comment :: EKL rule not found for the event
	//		-1 : failed Comment :: Internal Error


	public static final String BUSINESSOBJECT = "businessobject";
	/**
	 * These two kind strings are compared with the first field of each report line and passed to
	 * the instance constructors; exists and getVault match them case-sensitively in a switch.
	 */
	public static final String RELATIONSHIP = "relationship";

	/**
	 * Writes every entry as a string field of one flat JSON object; field order follows HashMap
	 * iteration, so it is not fixed between runs.
	 */
	private static void metricsLogs(Map<String, String> metrics) {

		JsonObjectBuilder builder = builderFactory.createObjectBuilder();
		for (Map.Entry<String, String> e : metrics.entrySet()) {
			builder.add(e.getKey(), e.getValue());
		}
		_loggerPerfo.info(builder.build().toString());
	}

	/**
	 * elapsed and start use ISO-8601 text, so a quarter-second run logs elapsed as "PT0.25S" and
	 * start as a UTC instant.
	 */
	private static void metricsEKLProgramJPO(Context context, String script, String kernelEvent, Duration elapsed,
			Instant start, String objectID) {

		Map<String, String> metrics = new HashMap<>();
		metrics.put("operation_name", "EKLProgramJPO");
		metrics.put("context_id", context.getSession().getSessionId());
		metrics.put("kernel_event", kernelEvent);
		metrics.put("script", script);
		metrics.put("elapsed", elapsed.toString());
		metrics.put("object_id", objectID);
		metrics.put("start", start.toString());

		metricsLogs(metrics);
	}

	/**
	 * Events for which the target instance is opened read-only; contains is case-sensitive, so
	 * only these exact spellings match.
	 */
	private static Set<String> READONLY_EVENTS = Stream
			.of("Delete", "Copy", "BatchClone", "MajorRevision", "BatchRevise").collect(Collectors.toSet());

	/**
	 * Any kind other than the two constants returns false without querying the database.
	 */
	private static boolean exists(Context context, String id, String type) throws MatrixException {
		switch (type) {
		case EKLProgramJPO_mxJPO.BUSINESSOBJECT:
			return new BusinessObject(id).exists(context);
		case EKLProgramJPO_mxJPO.RELATIONSHIP:
			return new Relationship(id).exists(context);
		}
		return false;
	}

	/**
	 * A relationship's vault is taken from its from-side object, opened and closed around the
	 * read; an unknown kind is logged and yields null.
	 */
	private static String getVault(Context context, String objectId, String type) throws MatrixException {

		String vault = null;
		switch (type) {
		case EKLProgramJPO_mxJPO.BUSINESSOBJECT:

			final BusinessObject bo = new BusinessObject(objectId);
			vault = bo.getVault(context);
			break;
		case EKLProgramJPO_mxJPO.RELATIONSHIP:

			final Relationship rel = new Relationship(objectId);
			rel.open(context);
			vault = rel.getFrom().getVault(context);
			rel.close(context);
			break;
		default:
			_logger.error("getVault - Unknown object kind for  {} {}", objectId, type);
		}
		return vault;
	}

	/**
	 * A vault name equal to this makes the archive checks return true, and mxMain then returns 0
	 * without running the script.
	 */
	private static final String ARCHIVE_VAULT = "vplm_archive";
	
	/**
	 * Expects args as script name, object id and event name; fewer than three throws. Returns -2
	 * when the script is missing, -3 when no target instance could be built, 0 for skipped cases,
	 * and otherwise the code returned by the execution manager.
	 */
	public static int mxMain(Context context, String[] args) throws Exception {

		_logger.debug("-- EKLProgramJPO execution --");

		final String inputOrScriptName = args[0]; // script name
		final String inputObjectID = args[1]; // object id
		final String inputEvent = args[2]; // input event type

		_logger.debug("EKLProgramJPO - input script : {}", inputOrScriptName);
		_logger.debug("EKLProgramJPO - input objectid : {}", inputObjectID);
		_logger.debug("EKLProgramJPO - input event : {}", inputEvent);

		_logger.debug("EKLProgramJPO - retrieve IKweScript : {}", inputOrScriptName);

		final IKweExecutionManager exeManager = KweInterfacesServices.getExecutionManager();
		// The script is resolved from both the event and the given name; a null result is handled
		// just below.
		final IKweExecutionManager.IKweScript script = exeManager.getScriptFromParameter(inputEvent,
				inputOrScriptName);

		// These details go with every user message this method reports, so they are filled before
		// the first possible failure.
		Map<String, String> messageDetails = new HashMap<String, String>();

		// Keeps the text after the last slash, so "lib/Rule" gives "Rule". With no slash,
		// lastIndexOf returns -1 and the text starts at index 0.
		messageDetails.put("SCRIPT", inputOrScriptName.substring(inputOrScriptName.lastIndexOf("/") + 1,
				inputOrScriptName.length()));
		messageDetails.put("OBJECTID", inputObjectID);
		// INVOCATION is read from the session environment, not from args.
		messageDetails.put("INVOCATION", MQLCommand.exec(context, "get env INVOCATION"));
		messageDetails.put("EVENT", inputEvent);

		// Checked before the transaction report is read, so a missing script costs no report
		// query.
		if (script == null) { // script not found

			_logger.error("\tscript not found {}", inputOrScriptName);
			MessagingUtil.reportUXMessage(context, "IKweScript not found", messageDetails);
			_logger.error("EKLProgramJPO - exiting with code : {}", -2);
			return -2;
		}

		// check the actual transaction
		final String report = MQLCommand.exec(context, "print transaction report");

		_logger.debug("EKLProgramJPO - full report : \n{}", report);

		// The pattern is an escaped newline, so the report splits into one entry per line. Each
		// line must hold at least kind, id and type separated by "|", such as
		// "businessobject|id|typeName|Modify"; fields from the fourth on are event names.
		final String[] reportLines = report.split("\\\n");
		final int reportLinesCount = reportLines.length;
		// Capacity one because normally only the event target goes here; batch events append one
		// type-based instance after the loop.
		final List<IKweInstance> execObjects = new ArrayList<>(1);

		// executable objects
		// used by the EKL script to perform the request event
		final List<IKweInstance> evlObjects = new ArrayList<>(reportLinesCount);
		// evaluates objects
		// used to load expression analysis without performing the event

		if (inputEvent.equalsIgnoreCase("batchclone")) {
			final String mapClone = MQLCommand.exec(context, "get env BATCHCLONEMAP");
			if (isArchiveBatchCloneOperation(context, mapClone)) {
				_logger.debug("ignoring object in Archive Vault for BatchClone: {}", mapClone);
				return 0;
			}
		}

		// go through all the new and updated objects
		final IKweDictionary oDict = KweInterfacesServices.getKweDictionary();

		// Each report line either becomes the executed target, when its id equals the input id, or
		// an evaluated object.
		for (int i = 0; i < reportLinesCount; i++) {

			_logger.debug("EKLProgramJPO - reportLine : {}", reportLines[i]);

			String[] reportLine = reportLines[i].split("\\|");
			final String reportLineType = reportLine[0];
			final String id = reportLine[1];
			final String reportLineTypeTNR = reportLine[2];

			// ignore the path
			if (reportLineType.equalsIgnoreCase("path")) {
				_logger.debug("ignoring Path: {}", id);
				continue;
			}

			if (id.equals(inputObjectID)) // current context
			{

				// Existence is needed first because isArchiveOperation reads the vault only for an
				// existing object.
				final boolean checkExists = exists(context, id, reportLineType);

				// don't execute the event
				// if the target is in archive vault
				if (isArchiveOperation(context, checkExists, reportLineType, id, inputEvent)) {
					_logger.debug("ignoring object in Archive Vault: {}", id);
					return 0;
				}

				// A target missing from the database is accepted only for delete, which reads it
				// from the stash below.
				if (!checkExists && !inputEvent.equalsIgnoreCase("delete")) {
					// event doesn't occur on current object
					_logger.info(
							"EKLProgramJPO - The {} {} is deleted in the transaction, the script {} will not be executed for the event {}",
							reportLineType, inputObjectID, inputOrScriptName, inputEvent);
					return 0;
				}

				// retrieve stashed object

				if (inputEvent.equalsIgnoreCase("delete")) {

					// if input event is delete, then retrieve object from stash

					_logger.info("EKLProgramJPO - trying to retrieve stashed objects for delete event");

					// pull the stashed objects
					final Map<String, List<ObjectWithSelect>> stashedObjectList = context.getStashedObjectList();
					if (null == stashedObjectList || stashedObjectList.isEmpty()) {
						_logger.info("EKLProgramJPO - delete event : nothing is stash. Ignoring event.");
						return 0;
					}

					final List<ObjectWithSelect> stashedList = stashedObjectList.get(inputObjectID);
					if (null == stashedList || stashedList.isEmpty()) {
						_logger.info(
								"EKLProgramJPO - delete event : nothing has been retrieved from stash for {}. Ignoring event.",
								inputObjectID);
						return 0;
					}

					final ObjectWithSelect stashedObject = stashedList.get(0);

					_logger.info("EKLProgramJPO - retrieve stashed object : {}", stashedObject.toString());

					final IKweInstance newInstance = new ERKweInstanceImplReadOnly(context, stashedObject,
							reportLineType);

					execObjects.add(newInstance);

				} else {
					// check if it is a valid readonly event
					final boolean isReadOnly = READONLY_EVENTS.contains(inputEvent);
					final IKweInstance newInstance = new ERKweInstanceImpl(context, id, reportLineType, isReadOnly);

					_logger.debug("object type is : {}", reportLineTypeTNR);

					// The type is looked up by the report's type name; when the dictionary has no
					// such type the instance built above is dropped and the method returns 0
					// without executing.
					final IKweType type = oDict.findType(context, reportLineTypeTNR);

					if (null == type) {
						// EKL rule type is not defined
						_logger.error("EKLProgramJPO - ignored event object : {}", inputObjectID);
						return 0;
					}
					execObjects.add(newInstance);
				}

			} else {
				// check if it is a valid readonly event
				if (!Stream.of(reportLine).skip(3).allMatch(READONLY_EVENTS::contains)) {
					final IKweInstance newInstance = new ERKweInstanceImpl(context, id, reportLineType);
					final IKweType type = oDict.findType(context, reportLineTypeTNR);
					if (null != type) {
						// sub bo to register for background checking
						evlObjects.add(newInstance);
					}
				}
			}
		}

		// adding object manually for Batch operations
		// as it is not included in the transaction reportLineType

		if (inputEvent.equalsIgnoreCase("BatchClone") || inputEvent.equalsIgnoreCase("BatchRevise")) {
			// Retrieve currentType
			String type;
			if (inputObjectID.equals("${OBJECTID}")) {
				type = MQLCommand.exec(context, "get env TYPE");
			} else {
				type = MQLCommand.exec(context, "get env RELTYPE");
			}

			final IKweType currentType = oDict.findType(context, type);
			// creating the object from its type
			final IKweInstance eventObject = KweInterfacesServices.getKweValueFactory().createInstanceFromType(context,
					currentType, null);

			execObjects.add(eventObject);
		}

		// Reached when no line matched the input id and the event is not a batch event.
		if (execObjects.isEmpty())
		{
			MessagingUtil.reportUXMessage(context, "invalid event object : " + inputObjectID, messageDetails);
			_logger.error("EKLProgramJPO - invalid event object : {}", inputObjectID);
			return -3;
		}
		// retrieving local macros to add
		_logger.debug("EKLProgramJPO - adding macros...");

		Map<String, Object> objectMacros;

		// Batch macros carry only TYPE, taken from the first executed instance, which is the
		// loop's target when one was found.
		if (inputEvent.equalsIgnoreCase("BatchClone") || inputEvent.equalsIgnoreCase("BatchRevise")) {
			objectMacros = retrieveObjectMacrosForBatchOperations(context, execObjects);

		} else {

			objectMacros = retrieveObjectMacros(context, execObjects);
		}

		Map<String, Object> eventMacros = retrieveEventMacros(context, inputEvent);
		// Event macros are added after the object macros, so they win on any shared key.
		objectMacros.putAll(eventMacros);

		if (inputEvent.equalsIgnoreCase("create")) {

			// Only create adds the TO end; for a business object this map is empty.
			Map<String, Object> createMacros = retrieveCreateMacros(context, execObjects);
			objectMacros.putAll(createMacros);
		}

		_logger.debug("EKLProgramJPO - execute");

		// Must follow the loop: the target is appended last so it is evaluated as well, and the
		// predicate is built from the complete evaluated list.
		evlObjects.add(execObjects.get(0));

		PredicateBoFromInTransaction predicate = new PredicateBoFromInTransaction(evlObjects);

		// execute the script
		Instant start = Instant.now();
		final IKweExecutionManager.Status res = exeManager.execute(context, execObjects, evlObjects, script,
				objectMacros, predicate);
		Duration elapsed = Duration.between(start, Instant.now());

		metricsEKLProgramJPO(context, inputOrScriptName, inputEvent, elapsed, start, inputObjectID);

		_logger.debug("EKLProgramJPO - HR = {}", res.hr());

		// -1 and -4 report an internal error and -3 invalid arguments, each using the status text
		// when an exception is attached; -2 reports a non-runnable script. Any other code, 0
		// included, sends no message, and the code is returned unchanged.
		switch (res.hr()) {
		case -1:
		case -4: {
			String comment = "internal error";
			if (res.exc() != null) {
				comment = res.toString();
			}
			MessagingUtil.reportUXMessage(context, comment, messageDetails);
			_logger.error("EKLProgramJPO - internal error: {} ", comment);
			break;
		}
		case -3: {
			String comment = "invalid arguments";
			if (res.exc() != null) {
				comment = res.toString();
			}
			MessagingUtil.reportUXMessage(context, comment, messageDetails);
			_logger.error("EKLProgramJPO - invalid arguments: {} ", comment);
			break;
		}
		case -2:
			MessagingUtil.reportUXMessage(context, "non runnable script : " + inputOrScriptName, messageDetails);

			_logger.error("EKLProgramJPO - non runnable script : {}", inputOrScriptName);
			break;

		}

		_logger.debug("EKLProgramJPO - exiting with code : {}", res.hr());

		return res.hr();

	}

	/**
	 * Returns a mutable map so mxMain can add event macros into it; the type's string form is the
	 * only entry.
	 */
	private static Map<String, Object> retrieveObjectMacrosForBatchOperations(Context context,
			List<IKweInstance> listObj) throws MatrixException {

		Map<String, Object> macros = new HashMap<String, Object>();
		final IKweType currentType = listObj.get(0).getType();

		macros.put("TYPE", currentType.toString());

		_logger.info("macros added for batch operations: {}", macros.toString());
		return macros;
	}

	/**
	 * The first executed instance must be an ERKweInstanceImpl for the cast. All values are read
	 * from environment variables: a relationship gets RELTYPE and a FROM instance built from
	 * FROMOBJECTID and FROMTYPE, an object gets its basic attributes.
	 */
	private static Map<String, Object> retrieveObjectMacros(Context context, List<IKweInstance> execInstances)
			throws MatrixException {

		Map<String, Object> results = new HashMap<String, Object>();
		final ERKweInstanceImpl eri = (ERKweInstanceImpl) execInstances.get(0);

		results.put("PHYSICALID", MQLCommand.exec(context, "get env PHYSICALID"));

		if (eri.isRel()) {
			results.put("RELTYPE", MQLCommand.exec(context, "get env RELTYPE"));

			results.put("FROM", new ERKweInstanceImpl(context, MQLCommand.exec(context, "get env FROMOBJECTID"),
					BUSINESSOBJECT, false, MQLCommand.exec(context, "get env FROMTYPE")));// FROM

		} else {

			results.put("NAME", MQLCommand.exec(context, "get env NAME"));
			results.put("ORGANIZATION", MQLCommand.exec(context, "get env ORGANIZATION"));
			results.put("OWNER", MQLCommand.exec(context, "get env OWNER"));
			results.put("POLICY", MQLCommand.exec(context, "get env POLICY"));
			results.put("PROJECT", MQLCommand.exec(context, "get env PROJECT"));
			results.put("REVISION", MQLCommand.exec(context, "get env REVISION"));
			results.put("TYPE", MQLCommand.exec(context, "get env TYPE"));
		}

		_logger.debug("macros added: {} ", results.toString());
		return results;
	}

	/**
	 * The map starts empty, so only a relationship gets an entry, a TO instance built from
	 * TOOBJECTID and TOTYPE.
	 */
	private static Map<String, Object> retrieveCreateMacros(Context context, List<IKweInstance> execInstances)
			throws MatrixException {

		Map<String, Object> results = new HashMap<String, Object>();

		final ERKweInstanceImpl eri = (ERKweInstanceImpl) execInstances.get(0);

		if (eri.isRel()) {
			if (!results.containsKey("TO")) {
				results.put("TO", new ERKweInstanceImpl(context, MQLCommand.exec(context, "get env TOOBJECTID"),
						BUSINESSOBJECT, false, MQLCommand.exec(context, "get env TOTYPE")));
			}
		}

		_logger.debug("macros added: {} ", results.toString());
		return results;
	}

	/**
	 * EVENT is always added; every other key depends on a case-insensitive match of the input
	 * event, and events not listed here get EVENT alone.
	 */
	private static Map<String, Object> retrieveEventMacros(Context context, String inputEvent) throws MatrixException {

		Map<String, Object> eventMacros = new HashMap<String, Object>();

		eventMacros.put("EVENT", MQLCommand.exec(context, "get env EVENT"));

		if (inputEvent.equalsIgnoreCase("ChangeName")) {
			// NEWNAME : specific to changename event
			eventMacros.put("NEWNAME", MQLCommand.exec(context, "get env NEWNAME"));
		}

		if (inputEvent.equalsIgnoreCase("ChangeOwner")) {
			// NEWOWNER : specific to changeowner event
			eventMacros.put("NEWOWNER", MQLCommand.exec(context, "get env NEWOWNER"));
		}

		if (inputEvent.equalsIgnoreCase("Connect")) {

			eventMacros.put("CONNECTION", MQLCommand.exec(context, "get env CONNECTION"));

			final String type = MQLCommand.exec(context, "get env RELTYPE");

			final String newRelID = MQLCommand.exec(context, "get env NEWRELID");
			// The new relationship is wrapped using NEWRELID and the RELTYPE environment value.
			eventMacros.put("NEWREL", new ERKweInstanceImpl(context, newRelID, RELATIONSHIP, false, type));

		}

		if (inputEvent.equalsIgnoreCase("Copy")) {

			eventMacros.put("NEWOBJECT", new ERKweInstanceImpl(context, MQLCommand.exec(context, "get env NEWOBJECTID"),
					BUSINESSOBJECT, false, MQLCommand.exec(context, "get env TYPE")));

		}

		if (inputEvent.equalsIgnoreCase("Demote") || inputEvent.equalsIgnoreCase("Promote")) {

			eventMacros.put("STATENAME", MQLCommand.exec(context, "get env STATENAME"));
			eventMacros.put("NEXTSTATE", MQLCommand.exec(context, "get env NEXTSTATE"));
		}

		if (inputEvent.equalsIgnoreCase("Disconnect")) {

			eventMacros.put("CONNECTION", MQLCommand.exec(context, "get env CONNECTION"));
		}

		if (inputEvent.equalsIgnoreCase("modifyattribute")) {

			eventMacros.put("ATTRDEFAULT", MQLCommand.exec(context, "get env ATTRDEFAULT"));
			eventMacros.put("ATTRNAME", MQLCommand.exec(context, "get env ATTRNAME"));
			eventMacros.put("ATTRTYPE", MQLCommand.exec(context, "get env ATTRTYPE"));
			eventMacros.put("ATTRTYPEKIND", MQLCommand.exec(context, "get env ATTRTYPEKIND"));
			eventMacros.put("ATTRVALUE", MQLCommand.exec(context, "get env ATTRVALUE"));
			eventMacros.put("NEWATTRVALUE", MQLCommand.exec(context, "get env NEWATTRVALUE"));
		}

		if (inputEvent.equalsIgnoreCase("modifydescription")) {

			eventMacros.put("DESCRIPTION", MQLCommand.exec(context, "get env DESCRIPTION"));
			eventMacros.put("NEWDESCRIPTION", MQLCommand.exec(context, "get env NEWDESCRIPTION"));
		}

		if (inputEvent.equalsIgnoreCase("majorrevision") || inputEvent.equalsIgnoreCase("revision")) {

			eventMacros.put("NEWREVISION", MQLCommand.exec(context, "get env NEWREVISION"));

			// The new revision is typed with the current TYPE value, so it is assumed to share the
			// source's type.
			eventMacros.put("NEWOBJECT", new ERKweInstanceImpl(context, MQLCommand.exec(context, "get env NEWOBJECTID"),
					BUSINESSOBJECT, false, MQLCommand.exec(context, "get env TYPE")));
		}

		if (inputEvent.equalsIgnoreCase("batchclone")) {

			// The value is null when BATCHCLONEMAP is empty or unset.
			eventMacros.put("BATCHCLONEMAP", retrieveMapObjects(context, "BATCHCLONEMAP"));
		}

		if (inputEvent.equalsIgnoreCase("batchrevise")) {

			eventMacros.put("BATCHREVISEMAP", retrieveMapObjects(context, "BATCHREVISEMAP"));
		}

		if (inputEvent.equalsIgnoreCase("addinterface")) {

			eventMacros.put("NEWINTERFACE", MQLCommand.exec(context, "get env NEWINTERFACE"));
		}

		if (inputEvent.equalsIgnoreCase("removeinterface")) {

			eventMacros.put("OLDINTERFACE", MQLCommand.exec(context, "get env OLDINTERFACE"));
		}

		_logger.debug("macros added: {} ", eventMacros.toString());
		return eventMacros;
	}

	/**
	 * Each entry is "Xid,Xid", where X is a kind prefix: "B" marks a business object and any other
	 * letter a relationship. After stripping the prefix, "B11,B22;R33,R44" gives object ids 11 and
	 * 22 and relationship ids 33 and 44. The result maps each physical id to the object id or to
	 * the relationship name.
	 */
	private static Map<String, String> createMapIDObjects(Context context, String[] arrayMap) throws MatrixException {

		Map<String, String> idMapCorrespondance = new HashMap<String, String>();

		StringList relIds = new StringList();
		StringList busIds = new StringList();

		_logger.info("EKLProgramJPO - Creating Objects Map IDs");

		for (String nextMap : arrayMap) {

			String[] nextPairId = nextMap.split(",");

			for (String nextId : nextPairId) {

				if (nextId.startsWith("B")) {
					// ignoring the B before the id
					busIds.add(nextId.substring(1));
				} else {

					// ignoring the prefix before the id
					relIds.add(nextId.substring(1));

				}
			}
		}

		StringList selectables = new StringList();

		selectables.add("id");
		selectables.add("physicalid");

		// Each kind is fetched in one bulk query, skipped when no id of that kind was found.
		if (busIds.size() > 0) {

			BusinessObjectWithSelectList busSelectList = BusinessObject.getSelectBusinessObjectData(context, busIds,
					selectables, false);

			Iterator<?> objItr = busSelectList.iterator();

			while (objItr.hasNext()) {

				BusinessObjectWithSelect bos = (BusinessObjectWithSelect) objItr.next();

				idMapCorrespondance.put(bos.getPhysicalId(context), bos.getObjectId(context));
			}
		}

		if (relIds.size() > 0) {

			RelationshipWithSelectList relSelectList = Relationship.getSelectRelationshipData(context, relIds,
					selectables);

			Iterator<?> relItr = relSelectList.iterator();

			while (relItr.hasNext()) {

				RelationshipWithSelect ros = (RelationshipWithSelect) relItr.next();

				idMapCorrespondance.put(ros.getPhysicalId(context), ros.getName());
			}
		}

		return idMapCorrespondance;
	}

	/**
	 * Returns null when the environment value is empty or missing. Each "src,dst" pair becomes
	 * Pair(dst, src), destination first, both looked up by stripped id in the physical-id map; an
	 * id that does not equal a returned physical id is looked up as null.
	 */
	private static List<Pair<IKweInstance, IKweInstance>> retrieveMapObjects(Context context, String keyName)
			throws MatrixException {
		final String map = MQLCommand.exec(context, "get env " + keyName);
		_logger.debug("EKLProgramJPO - retrieveMapObjects {} : {}", keyName, map);
		if (map == null || map.isEmpty()) {
			return null;
		}
		// get the pairs of Id
		String[] arrayMap = map.split(";");
		int arrayMapSize = arrayMap.length;

		List<Pair<IKweInstance, IKweInstance>> macrosArrayMap = new ArrayList<Pair<IKweInstance, IKweInstance>>(
				arrayMapSize);

		// All ids are resolved in bulk before the loop, so the loop does no further queries.
		Map<String, String> idMapCorrespondance = createMapIDObjects(context, arrayMap);

		for (int i = 0; i < arrayMapSize; i++) {

			String[] nextArrayMap = arrayMap[i].split(",");

			// retrieving the Name Id
			IKweInstance source = new ERKweInstanceImpl(context, idMapCorrespondance.get(nextArrayMap[0].substring(1)),
					nextArrayMap[0].startsWith("B") ? BUSINESSOBJECT : RELATIONSHIP);
			IKweInstance dest = new ERKweInstanceImpl(context, idMapCorrespondance.get(nextArrayMap[1].substring(1)),
					nextArrayMap[1].startsWith("B") ? BUSINESSOBJECT : RELATIONSHIP);
			macrosArrayMap.add(Pair.make(dest, source));
		}
		_logger.debug("retrieveMapObjects : {} ", macrosArrayMap.toString());

		return macrosArrayMap;
	}

	/**
	 * The vault is read only when the target exists; otherwise it stays null and cannot match the
	 * archive name. For copy a second test reads the vault of NEWOBJECTID, treated as the same
	 * kind as the source.
	 */
	private static boolean isArchiveOperation(Context context, boolean checkExistence, String typeObject,
			String objectID, String event) throws MatrixException {
		boolean archiveOp = false;

		// Get environmental variable vault
		String vaultCurr = null;
		ERKweInstanceImpl evlObject = new ERKweInstanceImpl(context, objectID, typeObject);
		if (checkExistence) {
			// The underlying object is cast by kind, and any kind other than business object is
			// treated as a relationship.
			vaultCurr = (typeObject.equalsIgnoreCase(BUSINESSOBJECT)
					? ((BusinessObject) evlObject.getObject()).select(context, "vault")
					: ((Relationship) evlObject.getObject()).select(context, "vault"));
		}
		_logger.debug("object Vault={}", vaultCurr);

		if (ARCHIVE_VAULT.equals(vaultCurr)) {
			archiveOp = true;
		} else if (event.equalsIgnoreCase("copy")) { // for copy op
			// get vault of cloned object
			String newObjectID = MQLCommand.exec(context, "get env NEWOBJECTID");
			String vaultNewObject = null;
			if (exists(context, newObjectID, typeObject)) {
				vaultNewObject = getVault(context, newObjectID, typeObject);
			}
			_logger.debug("new object Vault={}", vaultNewObject);

			if (ARCHIVE_VAULT.equals(vaultNewObject)) {
				archiveOp = true;
			}
		}

		return archiveOp;
	}

	/**
	 * Only the first pair of the map is examined, and only its second id, the clone side.
	 */
	private static boolean isArchiveBatchCloneOperation(Context context, String mapClone) throws MatrixException {
		boolean archiveOp = false;

		if (mapClone == null || mapClone.isEmpty()) {
			return archiveOp;
		}

		// get a pair of Id
		String[] arrayMap = mapClone.split(";");
		// Splitting a non-empty string always gives at least one element; the first pair needs a
		// comma, or reading the second field throws.
		if (arrayMap.length > 0) {
			String[] pairArrayMap = arrayMap[0].split(",");
			String typeObject = pairArrayMap[1].startsWith("B") ? BUSINESSOBJECT : RELATIONSHIP;
			String id = pairArrayMap[1].substring(1);
			boolean checkExistence = exists(context, id, typeObject);
			// Get environmental variable vault
			String vaultCurr = null;
			ERKweInstanceImpl evlObject = new ERKweInstanceImpl(context, id, typeObject);
			if (checkExistence) {
				vaultCurr = (typeObject.equalsIgnoreCase(BUSINESSOBJECT)
						? ((BusinessObject) evlObject.getObject()).select(context, "vault")
						: ((Relationship) evlObject.getObject()).select(context, "vault"));
			}
			_logger.debug("target object Vault={}", vaultCurr);

			if (ARCHIVE_VAULT.equals(vaultCurr)) {
				archiveOp = true;
			}
		}

		return archiveOp;
	}

	/**
	 * Returns true only when the trimmed output of the compositional select equals "true" ignoring
	 * case, and logs a warning in that case.
	 */
	private static boolean isCompositionalRel(Context context, String relationship) throws MatrixException {

		String result = MQLCommand.exec(context, "print relationship $1 select $2 dump;", relationship, "compositional");
		result = result.trim();

		boolean compositional = result.equalsIgnoreCase("true");
		if (compositional)
			_logger.warn("The relationship is a compositional rel");
		
		return compositional;
	}

}
