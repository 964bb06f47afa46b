package nlk.indexer;

import java.io.Serializable;

/**
 * One hit of a search.
 */
public class SearchResult implements Serializable
{
}
