package IxreNex;

import java.util.LinkedList;

/**
 * Runs a paged command: the first page, then each page the command queued (addPage), every page
 * in its own child context with the page given as the "rows@next" property, until no page is
 * left or a page cancels the run.
 */
public class PageProvider {
    private final LinkedList<String> pages = new LinkedList<String>();

    public void addPage(String page) {
        pages.add(page);
    }

    public void run(CommandContext context, MetadataQueryHandler command) throws SqlException {
        // The provider is registered before the first page runs, so the command can find it and
        // queue pages with addPage.
        context.setObject("pageprovider", this);
        CommandContext page = context.createChild(context.getProperties());
        command.execute(page);
        // The first page always runs. Pages queued while a page runs follow in the order added; a
        // cancelled page stops the run and leaves the rest queued.
        while (!pages.isEmpty() && !page.isCancelled()) {
            // Each later page gets its own property bag, built from the parent's, with rows@next
            // set on it.
            PropertyBag properties = new PropertyBag(context.getProperties());
            properties.set("rows@next", pages.removeFirst());
            page = context.createChild(properties);
            command.execute(page);
        }
    }
}
