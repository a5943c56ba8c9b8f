// Stand-in for the PLM platform: not part of the product.
package matrix.db;

public class TicketWrapper {
	private final String actionURL, exportString;
	public TicketWrapper(String actionURL, String exportString) { this.actionURL = actionURL; this.exportString = exportString; }
	public String getActionURL() { return actionURL; }
	public String getExportString() { return exportString; }
}
