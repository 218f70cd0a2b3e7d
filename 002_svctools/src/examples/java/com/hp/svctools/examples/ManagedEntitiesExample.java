/*
 * Runs the managed-entity library through a single pass. It creates entities in a save directory
 * and finds them by name, by serial and product, and by IP. It then renames and reloads one,
 * attaches a site and a contact, and looks one up by an SID document. With a user and password it
 * also imports a node created on the management server, and at the end it deletes everything. The
 * class itself is the factory's callback and prints each add and remove. Every step relies on the
 * ones before it: the lookups need the entities created earlier, web2 exists only after the
 * rename, and the site and contact are saved before web2 refers to them by UID.
 */
package com.hp.svctools.examples;

import com.hp.mx.soap.v5_1.client.MxpiAttribute;
import com.hp.mx.soap.v5_1.client.MxpiEZNode;
import com.hp.svctools.hpsim.HPSIMEndpoint;
import com.hp.svctools.managedentities.HPSIMManagedEntity;
import com.hp.svctools.managedentities.ManagedContact;
import com.hp.svctools.managedentities.ManagedEntity;
import com.hp.svctools.managedentities.ManagedEntityFactory;
import com.hp.svctools.managedentities.ManagedEntityFactoryCallback;
import com.hp.svctools.managedentities.ManagedSite;
import com.hp.svctools.util.HashtableIgnoreCase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.security.KeyStore;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Example of the managed-entity library: entities kept as files in a directory, sites and contacts
 * kept in the HSQLDB server at jdbc:hsqldb:hsql://localhost/me, lookups by SID, and, given a user
 * and password of the management server, a node of that server imported as a managed entity.
 * <p>Usage: ManagedEntitiesExample directory [user password]
 */
public class ManagedEntitiesExample implements ManagedEntityFactoryCallback {

	public void added(ManagedEntity me) {
		System.out.println("  added "+me.getName());
	}

	public void removed(String uid) {
		System.out.println("  removed "+uid);
	}

	public void reset() {
	}

	/**
	 * Returns "unknown" for every set of properties, which is the same type web1 is created with.
	 */
	public String HPSIMTypeToTHISType(HashtableIgnoreCase<String,String> properties) {
		return "unknown";
	}

	/**
	 * Reads the arguments as key, value pairs: vars("a","1","b","2") maps a to 1 and b to 2. An
	 * odd count throws ArrayIndexOutOfBoundsException at the last key.
	 */
	private static HashtableIgnoreCase<String,String> vars(String... keysAndValues) {
		HashtableIgnoreCase<String,String> vars = new HashtableIgnoreCase<String,String>();
		for (int i=0;i<keysAndValues.length;i+=2) {
			vars.put(keysAndValues[i],keysAndValues[i+1]);
		}
		return vars;
	}

	public static void main(String[] args) throws Exception {
		File dir = new File(args[0]);
		ManagedEntitiesExample callback = new ManagedEntitiesExample();

		System.out.println("Set up and create in "+dir);
		// The save directory is set before initialize, which registers this object as the
		// callback.
		ManagedEntityFactory.setSaveDir(dir);
		ManagedEntityFactory.initialize(callback);
		ManagedEntityFactory.newEntity("web1","unknown");
		// db1 has its name, serial, product ID and IP set up front, so it can be found by each of
		// them below.
		ManagedEntityFactory.newEntity(vars(ManagedEntity.NAME,"db1.example.test",ManagedEntity.ENTERED_SERIAL,"SN1",
				ManagedEntity.ENTERED_PRODUCTID,"P1",ManagedEntity.SYSTEMIP,"127.0.0.11"));
		System.out.println("by name web1: "+ManagedEntityFactory.getManagedEntityByName("web1").getStorageName());
		System.out.println("by serial SN1/P1: "+ManagedEntityFactory.getManagedEntity(vars(ManagedEntity.ENTERED_SERIAL,"SN1",ManagedEntity.ENTERED_PRODUCTID,"P1")).getName());
		System.out.println("by ip 127.0.0.11: "+ManagedEntityFactory.getManagedEntity(vars(ManagedEntity.SYSTEMIP,"127.0.0.11")).getName());

		System.out.println("Update");
		// The location is set before the rename, and the second initialize reloads the entities,
		// so the printed location shows whether the change carried over to web2.
		ManagedEntityFactory.getManagedEntityByName("web1").setLocation("rack 4");
		ManagedEntityFactory.renameEntity("web1","web2");
		ManagedEntityFactory.initialize(callback);
		ManagedEntity web = ManagedEntityFactory.getManagedEntityByName("web2");
		System.out.println("loaded back: "+web.getName()+" in "+web.getLocation());

		System.out.println("Sites and contacts");
		ManagedSite site = ManagedEntityFactory.newManagedSite("HQ");
		site.set(ManagedEntity.CUSTOMER_CITY,"Springfield");
		site.save();
		ManagedContact contact = ManagedEntityFactory.newManagedContact("Pat");
		contact.set(ManagedEntity.PHONE,"555-0100");
		contact.save();
		web.setSiteId(site.getUID());
		web.setContactId(contact.getUID());
		// getSite and getManagedContact resolve the UIDs that were just set.
		System.out.println("web2 site: "+web.getSite().getName()+" in "+web.getSite().get(ManagedEntity.CUSTOMER_CITY));
		System.out.println("web2 contact: "+web.getManagedContact().oneLine());
		System.out.println("sites: "+ManagedEntityFactory.sites().size()+" contacts: "+ManagedEntityFactory.contacts().size());

		System.out.println("Lookup by SID");
		// The SID document's FQDN equals db1's NAME; detachRootElement takes the root element out
		// of its Document so that it can be passed on alone.
		Element sid = new SAXBuilder().build(new StringReader("<HP_OOSIdentifiers><CSID><Section name=\"SYSTEM_IDENTIFIERS\">"+
				"<Property name=\"FQDN\" value=\"db1.example.test\"/></Section></CSID></HP_OOSIdentifiers>")).detachRootElement();
		System.out.println("FQDN db1.example.test: "+ManagedEntityFactory.getManagedSystemBySid("example",sid).getStorageName());

		// More than two arguments means a user and a password follow the directory.
		if (args.length > 2) {
			System.out.println("Import from the management server");
			File certs = new File(dir,"certs.jks");
			KeyStore keyStore = KeyStore.getInstance("JKS");
			// load(null, null) creates an empty JKS store, which is then written to certs.jks
			// under the password changeit and passed on as the certificate file.
			keyStore.load(null,null);
			OutputStream out = new FileOutputStream(certs);
			keyStore.store(out,"changeit".toCharArray());
			out.close();
			HPSIMEndpoint endpoint = new HPSIMEndpoint(certs,null,"localhost",args[1],args[2],null);
			// When the logon is refused, the import is skipped and the run goes on to the
			// deletions.
			if (!endpoint.isConnected()) {
				System.out.println("logon refused for "+args[1]);
			} else {
				MxpiEZNode node = new MxpiEZNode();
				node.setName("app1");
				node.setHostname("app1.example.test");
				node.setAttributes(new MxpiAttribute[] {new MxpiAttribute("SerialNumber","SN-APP1"),
						new MxpiAttribute("ProductNumber","PN-APP"),new MxpiAttribute("IPAddress","127.0.0.12")});
				endpoint.createNode(node);
				// While the endpoint is set, the lookup by serial SN-APP1 is expected to return
				// the node just created on the server; afterwards the endpoint is cleared again
				// with null.
				HPSIMManagedEntity.setHpsimEndpoint(endpoint,dir);
				ManagedEntity app = ManagedEntityFactory.getManagedEntity(vars(ManagedEntity.ENTERED_SERIAL,"SN-APP1"));
				System.out.println("imported: "+app.getName()+" HPSIMUID "+app.get("HPSIMUID")+" ip "+app.getSystemIp());
				HPSIMManagedEntity.setHpsimEndpoint(null,dir);
			}
		}

		System.out.println("Delete");
		ManagedEntityFactory.remove("web2",null,null,null);
		// Prints what a lookup of the removed name returns.
		System.out.println("web2 after remove: "+ManagedEntityFactory.getManagedEntityByName("web2"));
		site.delete();
		contact.delete();
		// Site and contact are deleted one by one; removeAll then clears the remaining entities,
		// so the count printed afterwards shows what is left.
		ManagedEntityFactory.removeAll();
		System.out.println("entities left: "+ManagedEntityFactory.getSystemCount());
	}
}
