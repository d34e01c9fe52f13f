import java.util.Collection;

import de.learnlib.api.oracle.SingleQueryOracle;
import net.automatalib.words.Word;

/**
 * Membership oracle over the sample sets, which are taken as the whole language: a query (prefix
 * followed by suffix) is answered true when it is a positive sample, and false when it is a
 * negative sample or a word in neither set.
 */
public class MBOracle<I> implements SingleQueryOracle.SingleQueryOracleDFA<I> {

	private final Collection<Word<I>> positive;

	public MBOracle(Collection<Word<I>> positive, Collection<Word<I>> negative) {
		// The negative samples need no lookup: every word that is not a positive sample is rejected.
		this.positive = positive;
	}

	@Override
	public Boolean answerQuery(Word<I> prefix, Word<I> suffix) {
		return positive.contains(prefix.concat(suffix));
	}
}
