/*
 * Drives EKLProgramJPO_mxJPO.mxMain as the kernel would fire a trigger: each test puts env
 * variables and transaction-report lines on one session, fires the rule "Rule", and then checks
 * what the rule body captured in the fields or what the call returned. setUp declares the types
 * Part and Link, registers a rule that stores its arguments and returns ruleCode, and adds three
 * business objects. KweInterfacesServices keeps one dictionary and execution manager for the whole
 * JVM. Registering "Rule" again in each setUp replaces the earlier test's lambda, which would
 * otherwise write into the earlier test instance's fields.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.dassault_systemes.i3dx.kwe.ERKweInstanceImplReadOnly;
import com.dassault_systemes.knowledge_itfs.IKweInstance;
import com.dassault_systemes.knowledge_itfs.KweInterfacesServices;

import matrix.db.Context;

class EKLProgramJPOTest {

	private final Context context = new Context();
	/**
	 * Starts at 0, so the rule succeeds unless a test sets another code.
	 */
	private int ruleCode;
	private List<IKweInstance> thisObjects;
	private List<IKweInstance> evaluatedObjects;
	private Map<String, Object> macros; // stays null while the rule has not run

	@BeforeEach
	void setUp() {
		KweInterfacesServices.getKweDictionary().declareType("Part");
		KweInterfacesServices.getKweDictionary().declareType("Link");
		KweInterfacesServices.getExecutionManager().registerScript("Rule", (c, objects, evaluated, m, predicate) -> {
			thisObjects = objects;
			evaluatedObjects = evaluated;
			macros = m;
			return ruleCode;
		});
		context.addBusinessObject("1", Map.of("type", "Part", "vault", "vplm", "physicalid", "P1"));
		context.addBusinessObject("2", Map.of("type", "Part", "vault", "vplm", "physicalid", "P2"));
		// The only object in another vault; skipsWithZeroWithoutRunningTheRule expects firings on
		// it to be skipped.
		context.addBusinessObject("3", Map.of("type", "Part", "vault", "vplm_archive", "physicalid", "P3"));
	}

	/**
	 * Fires the rule "Rule" as the kernel would, with this transaction report.
	 */
	private int fire(String event, String id, String... reportLines) throws Exception {
		// Clearing first keeps report lines from an earlier firing out of this one.
		context.getTransactionReport().clear();
		context.getTransactionReport().addAll(List.of(reportLines));
		context.getEnv().put("EVENT", event);
		// Arguments are the rule name, the event object id and the event.
		return EKLProgramJPO_mxJPO.mxMain(context, new String[] { "Rule", id, event });
	}

	@Test
	void businessObjectEventRunsTheRuleOnTheObjectWithItsMacros() throws Exception {
		context.getEnv().putAll(Map.of("NAME", "Bolt", "TYPE", "Part", "ATTRNAME", "Weight", "NEWATTRVALUE", "12"));

		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream err = System.err;
		// The performance log line is checked on stderr; the finally restores the stream even when
		// the assertion fails.
		System.setErr(new PrintStream(log, true));
		try {
			assertEquals(0, fire("ModifyAttribute", "1", "businessobject|1|Part|ModifyAttribute",
					"businessobject|2|Part|Copy|ModifyAttribute", "businessobject|5|Part|Copy",
					"businessobject|6|Other|Create", "path|7|Path|Create"));
		} finally {
			System.setErr(err);
		}

		// (?s) lets the dots match across the newlines of the logged output.
		assertTrue(log.toString().matches("(?s).*i3DXPerfoLogger - \\{.*\"kernel_event\":\"ModifyAttribute\".*"));

		assertEquals("[businessobject 1]", thisObjects.toString());
		// Only Part business objects whose report line includes ModifyAttribute are evaluated: 5
		// only copies, 6 is of type Other and 7 is a path.
		assertEquals("[businessobject 2, businessobject 1]", evaluatedObjects.toString());
		assertEquals(List.of("Bolt", "Part", "", "ModifyAttribute", "Weight", "12"),
				List.of(macros.get("NAME"), macros.get("TYPE"), macros.get("OWNER"), macros.get("EVENT"),
						macros.get("ATTRNAME"), macros.get("NEWATTRVALUE")));
	}

	@Test
	void relationshipCreateGetsItsEnds() throws Exception {
		context.addRelationship("r1", Map.of("type", "Link", "from", "1", "to", "2"));
		context.getEnv().putAll(Map.of("RELTYPE", "Link", "FROMOBJECTID", "1", "FROMTYPE", "Part", "TOOBJECTID",
				"2", "TOTYPE", "Part"));

		assertEquals(0, fire("Create", "r1", "relationship|r1|Link|Create"));

		assertEquals(List.of("Link", "businessobject 1", "businessobject 2"),
				List.of(macros.get("RELTYPE"), macros.get("FROM").toString(), macros.get("TO").toString()));
		// A relationship event gets no NAME macro.
		assertNull(macros.get("NAME"));
	}

	@Test
	void deleteRunsOnTheStashedObjectOnly() throws Exception {
		// Before PreDelete has stashed object 1, the delete is skipped with 0.
		assertEquals(0, fire("Delete", "1", "businessobject|1|Part|Delete"));
		PreDeleteProgramJPO_mxJPO.mxMain(context, new String[] { "1" });
		// Object 2 was never stashed, so this delete is skipped too, as the null macros show.
		assertEquals(0, fire("Delete", "2", "businessobject|2|Part|Delete"));
		assertNull(macros);

		assertEquals(0, fire("Delete", "1", "businessobject|1|Part|Delete"));

		// Once object 1 is stashed, the rule runs on a read-only instance built from the stashed
		// data.
		assertInstanceOf(ERKweInstanceImplReadOnly.class, thisObjects.get(0));
		assertTrue(thisObjects.get(0).toString().contains("physicalid=P1"));
	}

	@Test
	void batchReviseMapsPhysicalIdsToInstances() throws Exception {
		context.addRelationship("20.1", Map.of("type", "Link", "physicalid", "PR1", "from", "1", "to", "2"));
		context.addRelationship("20.2", Map.of("type", "Link", "physicalid", "PR2", "from", "1", "to", "2"));
		context.getEnv().putAll(Map.of("BATCHREVISEMAP", "BP1,BP2;RPR1,RPR2", "TYPE", "Part"));

		// The batch map names business objects and relationships by physical id; Context.find
		// falls back to "physicalid" to resolve them.
		assertEquals(0, fire("BatchRevise", "${OBJECTID}", "businessobject|2|Part|BatchRevise"));

		// A batch event runs the rule on a new, unsaved instance of TYPE rather than on the stored
		// object.
		assertEquals("[new Part]", thisObjects.toString());
		assertEquals("Part", macros.get("TYPE"));
		assertEquals("[Pair[first=businessobject 2, second=businessobject 1], "
				+ "Pair[first=relationship 20.2, second=relationship 20.1]]", macros.get("BATCHREVISEMAP").toString());
	}

	@Test
	void skipsWithZeroWithoutRunningTheRule() throws Exception {
		assertEquals(0, fire("Create", "3", "businessobject|3|Part|Create")); // in the archive vault
		context.getEnv().put("NEWOBJECTID", "3");
		assertEquals(0, fire("Copy", "1", "businessobject|1|Part|Copy")); // copied into the archive vault
		assertEquals(0, fire("Create", "9", "businessobject|9|Part|Create")); // removed earlier in the transaction
		assertEquals(0, fire("Create", "1", "businessobject|1|Other|Create")); // type not defined for rules
		// The clone's second id, P3, is object 3 in the archive vault, so this clone is skipped as
		// well.
		context.getEnv().put("BATCHCLONEMAP", "BP1,BP3");
		assertEquals(0, fire("BatchClone", "${OBJECTID}", "businessobject|1|Part|BatchClone"));

		assertNull(macros);
	}

	@Test
	void failuresAreReportedToTheUser() throws Exception {
		// The details show the script name without its "lib/" prefix.
		assertEquals(-2, EKLProgramJPO_mxJPO.mxMain(context, new String[] { "lib/Missing", "1", "Create" }));
		assertTrue(context.getMessages().get(0).matches(".*[{ ]SCRIPT=Missing[,}].*"));
		assertEquals(-2, EKLProgramJPO_mxJPO.mxMain(context, new String[] { "", "1", "Create" }));
		// The report names object 2 while the rule fires on 1, giving -3 and "invalid event object
		// : 1".
		assertEquals(-3, fire("Create", "1", "businessobject|2|Part|Create"));
		ruleCode = -1;
		assertEquals(-1, fire("Create", "1", "businessobject|1|Part|Create"));
		ruleCode = 7;
		// A code other than -1 passes through without a message, so only four messages are
		// expected.
		assertEquals(7, fire("Create", "1", "businessobject|1|Part|Create"));

		// The replaceAll strips the details that MessagingUtil appends after each message.
		assertEquals(List.of("IKweScript not found", "IKweScript not found", "invalid event object : 1", "internal error"),
				context.getMessages().stream().map(message -> message.replaceAll(" \\{.*", "")).toList());
	}
}
