/*
 * Checks that PreDeleteProgramJPO_mxJPO.mxMain stashes a business object's and a relationship's
 * select values under their ids.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import matrix.db.Context;

class PreDeleteProgramJPOTest {

	@Test
	void stashesBusinessObjectsAndRelationshipsUnderTheirIds() throws Exception {
		Context context = new Context();
		context.addBusinessObject("1", Map.of("type", "Part", "physicalid", "P1", "originated", "2026-12-01",
				"attribute[Weight].value", "12"));
		context.addBusinessObject("2", Map.of("type", "Part", "physicalid", "P2"));
		context.addRelationship("r1", Map.of("type", "Link", "from", "1", "to", "2", "attribute[Rank].value", "3"));

		// Id 9 matches no object, yet the call still returns 0 and stashes nothing.
		for (String id : List.of("1", "r1", "9")) {
			assertEquals(0, PreDeleteProgramJPO_mxJPO.mxMain(context, new String[] { id }));
		}

		assertEquals(Set.of("1", "r1"), context.getStashedObjectList().keySet());
		Map<String, String> bo = context.getStashedObjectList().get("1").get(0).getSelectData();
		assertEquals("2026-12-01", bo.get("originated"));
		assertEquals("12", bo.get("attribute[Weight].value"));
		// The business-object selects include "policy", which reads as empty when unset.
		assertTrue(bo.containsKey("policy"));
		Map<String, String> rel = context.getStashedObjectList().get("r1").get(0).getSelectData();
		// "to.physicalid" is read through the object at the relationship's to end.
		assertEquals(List.of("1", "2", "P2", "3"),
				List.of(rel.get("from"), rel.get("to"), rel.get("to.physicalid"), rel.get("attribute[Rank].value")));
		assertFalse(rel.containsKey("policy"));
	}
}
