/*
 * Keeps one engine-file location in a static field shared by all instances; setUrlAndLoad updates
 * it and the title and can load the file, and save writes the file there.
 */
package app.search;

public class LinkState extends EngineProperties
{
    public static String url = "";

    public LinkState()
    {
    }

    public static String getUrl()
    {
        return url;
    }

    public void setUrlAndLoad(String url, boolean load)
    {
    	LinkState.url = url;
        updateTitle(LinkState.url);
        if(load)
            loadEngineFile(LinkState.url, true);
    }

    public void save()
    {
        saveEngineFile(url, true);
    }
}
