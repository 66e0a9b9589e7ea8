// Stand-in for the maker's persistence library (not served by any registry): a join between tables.
// The in-memory store keeps one table a query, so the handlers only pass joins along.
package com.adventnet.ds.query;

public class Join {
}
