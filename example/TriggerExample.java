import java.util.Map;

import com.dassault_systemes.knowledge_itfs.KweInterfacesServices;

import matrix.db.Context;

/**
 * Does the kernel's part, as no kernel runs here: fills a stand-in session with two parts, declares
 * their type, registers the rules, then fires the triggers as the kernel would and prints each
 * return code and the messages reported to the user.
 */
public final class TriggerExample {

	public static void main(String[] args) throws Exception {

		KweInterfacesServices.getKweDictionary().declareType("Part");
		// a part needs a name
		KweInterfacesServices.getExecutionManager().registerScript("CheckName",
				(context, thisObjects, evaluatedObjects, macros, predicate) -> macros.get("NAME").equals("") ? -3 : 0);
		KweInterfacesServices.getExecutionManager().registerScript("LogDelete",
				(context, thisObjects, evaluatedObjects, macros, predicate) -> {
					System.out.println("Delete rule reads " + thisObjects.get(0));
					return 0;
				});

		Context context = new Context();
		context.addBusinessObject("1.1", Map.of("type", "Part", "name", "Bolt", "vault", "vplm", "physicalid", "P11",
				"originated", "2026-12-01", "attribute[Weight].value", "12"));
		context.addBusinessObject("1.2", Map.of("type", "Part", "name", "", "vault", "vplm", "physicalid", "P12"));

		fire(context, "Create", "1.1", "Bolt");
		fire(context, "Create", "1.2", "");
		System.out.println("PreDelete 1.1 : " + PreDeleteProgramJPO_mxJPO.mxMain(context, new String[] { "1.1" }));
		fire(context, "Delete", "1.1", "Bolt");
		context.getMessages().forEach(message -> System.out.println("message to the user : " + message));
	}

	private static void fire(Context context, String event, String id, String name) throws Exception {
		context.getEnv().putAll(Map.of("EVENT", event, "OBJECTID", id, "TYPE", "Part", "NAME", name));
		context.getTransactionReport().clear();
		context.getTransactionReport().add("businessobject|" + id + "|Part|" + event);
		String rule = event.equals("Delete") ? "LogDelete" : "CheckName";
		System.out.println(event + " " + id + " : " + EKLProgramJPO_mxJPO.mxMain(context, new String[] { rule, id, event }));
	}
}
