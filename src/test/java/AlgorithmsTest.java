/*
 * Runs Algorithms.main end to end on sample files in a JUnit temporary folder, then checks what it
 * prints and which files it writes. run writes the alphabet and sample files and captures
 * System.out while main runs. runTimestamped lists an algorithm's output folder before and after
 * the run to find the new automaton and time files, and checks that the automaton file is DOT. The
 * last test calls MBOracle directly.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.automatalib.words.Word;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the program as a user would, on words over a, b where the positive samples end in b and
 * the negative samples end in a: the right automaton has two states.
 */
class AlgorithmsTest {

	@TempDir
	Path dir;

	/** Writes the sample files into folder, the positive one with a duplicate line, and runs main. */
	private static String run(String algorithm, Path folder, String negativeName) throws Exception {
		Files.createDirectories(folder);
		Files.write(folder.resolve("alphabet.txt"), List.of("a", "b"));
		// Six lines but only five distinct words, since "a b" appears twice, so the printed count
		// checked later is 5.
		Files.write(folder.resolve("positive.txt"), List.of("b", "a b", "b b", "a a b", "b a b", "a b"));
		Files.write(folder.resolve("negative.txt"), List.of("a", "b a", "a a", "b b a", "a b a"));
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush is on so that each println from main reaches the buffer.
		System.setOut(new PrintStream(printed, true));
		try {
			Algorithms.main(new String[] {algorithm, folder.resolve("alphabet.txt").toString(),
					folder.resolve("positive.txt").toString(), folder.resolve(negativeName).toString()});
		} finally {
			// Restoring in finally keeps a failing main from leaving later tests printing into the
			// buffer.
			System.setOut(out);
		}
		return printed.toString();
	}

	/** Runs main outside a generalization folder and returns the one new automaton file. */
	private String runTimestamped(String algorithm, String folder, String negativeName, String states) throws Exception {
		// list returns null while the folder does not yet exist, which is why the removal below is
		// guarded.
		String[] before = new File(folder).list();
		String printed = run(algorithm, dir, negativeName);
		assertTrue(printed.startsWith(states + "\n"), printed);
		assertTrue(printed.contains("Number of positive examples 5\n"), printed);
		assertFalse(printed.contains("The automaton"), printed);
		Set<String> added = new HashSet<>(Arrays.asList(new File(folder).list()));
		if (before != null) {
			added.removeAll(Arrays.asList(before));
		}
		// One run must add exactly two files: the automaton and its matching time file.
		assertEquals(2, added.size(), added.toString());
		String automaton = added.stream().filter(n -> n.startsWith("automaton")).findFirst().orElseThrow();
		String stamp = automaton.substring("automaton".length());
		// The automaton file and the time file share this timestamp suffix, which the next check
		// relies on.
		assertTrue(stamp.matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d:\\d\\d:\\d\\d\\.\\d+\\.txt"), stamp);
		assertTrue(added.contains("time" + stamp), added.toString());
		assertIsDot(new File(folder, automaton).toPath());
		return printed;
	}

	private static void assertIsDot(Path file) throws Exception {
		String dot = Files.readString(file);
		// In DOT, doublecircle is the node shape used for accepting states, so at least one state
		// accepts.
		assertTrue(dot.startsWith("digraph") && dot.contains("doublecircle"), dot);
	}

	@Test
	void mdlLearnsFromPositiveSamplesOnly() throws Exception {
		// missing.txt is never written, yet MDL still runs and prints nothing about negative
		// samples.
		String printed = runTimestamped("MDL", "MDL", "missing.txt", "Number of states 2");
		assertFalse(printed.contains("negative"), printed);
	}

	@Test
	void edsmLearnsFromBothSampleSets() throws Exception {
		String printed = runTimestamped("EDSM", "EDSM", "negative.txt", "Number of states 2");
		assertTrue(printed.contains("Number of negative examples 5\n"), printed);
	}

	@Test
	void rpniLearnsFromBothSampleSets() throws Exception {
		String printed = runTimestamped("RPNI", "RPNI", "negative.txt", "Number of states 2");
		assertTrue(printed.contains("Number of negative examples 5\n"), printed);
	}

	@Test
	void anyOtherNameRunsLStar() throws Exception {
		// "Lstar" is not one of the other three names; its output goes to the LSTAR folder and
		// reports "Size: 2".
		String printed = runTimestamped("Lstar", "LSTAR", "negative.txt", "Size: 2");
		assertTrue(printed.contains("Number of negative examples 5\n"), printed);
	}

	@Test
	void generalizationSamplesWriteBesideThePositiveFile() throws Exception {
		Path folder = dir.resolve("generalization").resolve("x");
		Files.createDirectories(folder);
		// The digit in negative3.txt carries over into RPNI's file names below; the MDL run writes
		// unnumbered names.
		Files.write(folder.resolve("negative3.txt"), List.of("a", "b a"));
		run("RPNI", folder, "negative3.txt");
		assertIsDot(folder.resolve("RPNI/automaton3.txt"));
		assertTrue(Files.readString(folder.resolve("RPNI/time3.txt")).endsWith(" ms"));
		run("MDL", folder, "negative3.txt");
		assertIsDot(folder.resolve("MDL/automaton.txt"));
		assertTrue(Files.exists(folder.resolve("MDL/time.txt")));
	}

	@Test
	void membershipOracleAnswersFromTheSamples() {
		MBOracle<String> oracle = new MBOracle<>(List.of(Word.fromSymbols("a", "b")), List.of(Word.fromSymbols("a")));
		assertTrue(oracle.answerQuery(Word.fromSymbols("a"), Word.fromSymbols("b")));
		// "a" is a negative sample, so the oracle rejects it.
		assertFalse(oracle.answerQuery(Word.epsilon(), Word.fromSymbols("a")));
		// "b" is in neither set and is still rejected, because only positive samples are accepted.
		assertFalse(oracle.answerQuery(Word.fromSymbols("b"), Word.epsilon()));
	}
}
