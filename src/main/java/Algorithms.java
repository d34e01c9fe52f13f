/*
 * Learns a deterministic finite automaton from sample words with one of four LearnLib learners:
 * the passive blue-fringe learners MDL, EDSM and RPNI, or active L* checked against the samples.
 * main picks the learner from the first argument and creates its output folder, and the matching
 * build method then does the work. Each build method reads the alphabet file (one symbol per line)
 * and the sample files (one word per line, symbols split on single spaces), learns, times the run,
 * writes the model as a DOT graph plus a timing file, and prints every sample word the model
 * misclassifies. Where the output goes depends on whether the positive path contains
 * "generalization" followed by the separator.
 */
import de.learnlib.algorithms.lstar.dfa.ClassicLStarDFA;
import de.learnlib.algorithms.lstar.dfa.ClassicLStarDFABuilder;
import de.learnlib.algorithms.rpni.BlueFringeEDSMDFA;
import de.learnlib.algorithms.rpni.BlueFringeMDLDFA;
import de.learnlib.algorithms.rpni.BlueFringeRPNIDFA;
import de.learnlib.filter.statistic.oracle.CounterOracle;
import de.learnlib.oracle.equivalence.SampleSetEQOracle;
import de.learnlib.util.Experiment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.automatalib.automata.fsa.DFA;
import net.automatalib.serialization.dot.GraphDOT;
import net.automatalib.words.Alphabet;
import net.automatalib.words.Word;
import net.automatalib.words.impl.ListAlphabet;

public class Algorithms {


	/**
	 * Uses positive samples only. The elapsed time covers reading the files as well as learning.
	 */
	public static void buildautomatonMDL(String palphabet, String positive) throws Exception{
		long startTime = System.nanoTime();
		String path = "";
		// For a path such as "runs/generalization/a/positive.txt", this yields
		// "runs/generalization/a/". replace drops every occurrence of "positive.txt", not just the
		// trailing one. Otherwise path stays empty and output goes to folders relative to the
		// working directory.
		if (positive.contains("generalization"+File.separator)) {
			path = positive.replace("positive.txt","");
		}
		Alphabet<String> alphabet = new ListAlphabet<>(getActions(palphabet));
		BlueFringeMDLDFA<String> learner = new BlueFringeMDLDFA<>(alphabet);
		// Runs single-threaded with a fixed merge order, so the same sample files give the same
		// model.
		learner.setDeterministic(true);
		learner.setParallel(false);
		learner.addPositiveSamples(getPositiveExamples(positive));
		DFA<?, String> model = learner.computeModel();
		long finalTime = System.nanoTime();
		System.out.println("Number of states "+model.size());
		// Integer division by one million turns nanoseconds into whole milliseconds, so 2,500,000
		// ns prints as 2.
		System.out.println("Execution time "+(finalTime-startTime)/1000000);
		if (!path.equals("")) {
			// In the generalization case the file names are fixed, so a rerun on the same folder
			// overwrites the earlier output. The folder must already exist; main creates it before
			// calling here.
			FileWriter myWriter = new FileWriter(path+"MDL"+File.separator+"automaton"+".txt");
			BufferedWriter writer = new BufferedWriter(new FileWriter(path+"MDL"+File.separator+"time"+".txt"));
			writer.write(((finalTime-startTime)/1000000)+" ms");
			writer.close();
			// The content is a DOT graph even though the file ends in ".txt".
			GraphDOT.write(model, alphabet, myWriter);
			myWriter.close();
		}
		else {
			// Timestamp.toString puts a space between date and time, which becomes an underscore
			// here; the colons are kept. The timestamp keeps separate runs from overwriting each
			// other.
			Timestamp timestamp = new Timestamp(System.currentTimeMillis());
			FileWriter myWriter = new FileWriter("MDL"+File.separator+"automaton"+timestamp.toString().replace(" ", "_")+".txt");
			BufferedWriter writer = new BufferedWriter(new FileWriter("MDL"+File.separator+"time"+timestamp.toString().replace(" ", "_")+".txt"));
			writer.write(((finalTime-startTime)/1000000)+" ms");
			writer.close();
			GraphDOT.write(model, alphabet, myWriter);
			myWriter.close();
		}
		// The file is read again here, so the check uses exactly the deduplicated set the learner saw.
		Collection<Word<String>> positiveSamples = getPositiveExamples(positive);
		System.out.println("Number of positive examples "+positiveSamples.size());
		for (Iterator<Word<String>> it = positiveSamples.iterator(); it.hasNext(); ) {
			Word<String> element = it.next();
			// Prints each positive word the learned model rejects; nothing is printed when all are
			// accepted.
			if (!model.accepts(element) ) {
				System.out.println("The automaton does not accept "+element);
			}
		}
	}

	public static void buildautomatonEDSM(String palphabet, String positive, String negative) throws Exception {
		long startTime = System.nanoTime(); 
		String path = "";
		if (positive.contains("generalization"+File.separator)) {
			path = positive.replace("positive.txt","");
		}
		Alphabet<String> alphabet = new ListAlphabet<>(getActions(palphabet));


		// Same flow as the MDL method, but the negative samples constrain which merges are
		// allowed.
		BlueFringeEDSMDFA<String> learner = new BlueFringeEDSMDFA<>(alphabet);
		learner.setDeterministic(true);
		learner.setParallel(false);
		learner.addPositiveSamples(getPositiveExamples(positive));
		learner.addNegativeSamples(getNegativeExamples(negative));
		DFA<?, String> model = learner.computeModel();
		long finalTime = System.nanoTime();
		System.out.println("Number of states "+model.size());
		System.out.println("Execution time "+(finalTime-startTime)/1000000);
		if (!path.equals("")) {
			// The suffix is the single character just before the last four characters of the
			// negative path. For "negative3.txt" (length 13), substring(8, 9) gives "3", producing
			// "automaton3.txt". A path shorter than five characters throws
			// StringIndexOutOfBoundsException.
			FileWriter myWriter = new FileWriter(path+"EDSM"+File.separator+"automaton"+
					negative.substring(negative.length() - 5, negative.length() - 4)+".txt");
			BufferedWriter writer = new BufferedWriter(new FileWriter(path+"EDSM"+File.separator+"time"+
					negative.substring(negative.length() - 5, negative.length() - 4)+".txt"));
			writer.write(((finalTime-startTime)/1000000)+" ms");
			writer.close();
			GraphDOT.write(model, alphabet, myWriter);
			myWriter.close();
		}
		else {
			Timestamp timestamp = new Timestamp(System.currentTimeMillis());
			FileWriter myWriter = new FileWriter("EDSM"+File.separator+"automaton"+
					timestamp.toString().replace(" ", "_")+".txt");
			BufferedWriter writer = new BufferedWriter(new FileWriter("EDSM"+File.separator+"time"+
					timestamp.toString().replace(" ", "_")+".txt"));
			writer.write(((finalTime-startTime)/1000000)+" ms");
			writer.close();
			GraphDOT.write(model, alphabet, myWriter);
			myWriter.close();
		}

		Collection<Word<String>> positiveSamples = getPositiveExamples(positive);
		System.out.println("Number of positive examples "+positiveSamples.size());
		for (Iterator<Word<String>> it = positiveSamples.iterator(); it.hasNext(); ) {
			Word<String> element = it.next();
			if (!model.accepts(element) ) {
				System.out.println("The automaton does not accept "+element);
			}
		}
		// Each negative word the model accepts is printed, mirroring the positive check above.
		Collection<Word<String>> negativeSamples = getNegativeExamples(negative);
		System.out.println("Number of negative examples "+negativeSamples.size());
		for (Iterator<Word<String>> it1 = negativeSamples.iterator(); it1.hasNext(); ) {
			Word<String> element = it1.next();
			if (model.accepts(element) ) {
				System.out.println("The automaton accepts "+element);
			}
		}
	}

	public static void buildautomatonRPNI(String palphabet, String positive, String negative) throws Exception {
		long startTime = System.nanoTime(); 
		String path = "";
		if (positive.contains("generalization"+File.separator)) {
			path = positive.replace("positive.txt","");
		}
		Alphabet<String> alphabet = new ListAlphabet<>(getActions(palphabet));

		// Identical in structure to the EDSM method apart from the learner class and the "RPNI"
		// output folder.
		BlueFringeRPNIDFA<String> learner = new BlueFringeRPNIDFA<String>(alphabet);
		learner.setDeterministic(true);
		learner.setParallel(false);
		learner.addPositiveSamples(getPositiveExamples(positive));
		learner.addNegativeSamples(getNegativeExamples(negative));
		DFA<?, String> model = learner.computeModel();
		long finalTime = System.nanoTime(); 
		System.out.println("Number of states "+model.size());
		System.out.println("Execution time "+(finalTime-startTime)/1000000);
		if (!path.equals("")) {
			FileWriter myWriter = new FileWriter(path+"RPNI"+File.separator+"automaton"+
					negative.substring(negative.length() - 5, negative.length() - 4)+".txt");
			BufferedWriter writer = new BufferedWriter(new FileWriter(path+"RPNI"+File.separator+"time"+
					negative.substring(negative.length() - 5, negative.length() - 4)+".txt"));
			writer.write(((finalTime-startTime)/1000000)+" ms");
			writer.close();
			GraphDOT.write(model, alphabet, myWriter);
			myWriter.close();
		}
		else {
			Timestamp timestamp = new Timestamp(System.currentTimeMillis());
			FileWriter myWriter = new FileWriter("RPNI"+File.separator+"automaton"+
					timestamp.toString().replace(" ", "_")+".txt");
			BufferedWriter writer = new BufferedWriter(new FileWriter("RPNI"+File.separator+"time"+
					timestamp.toString().replace(" ", "_")+".txt"));
			writer.write(((finalTime-startTime)/1000000)+" ms");
			writer.close();
			GraphDOT.write(model, alphabet, myWriter);
			myWriter.close();
		}

		Collection<Word<String>> positiveSamples = getPositiveExamples(positive);
		System.out.println("Number of positive examples "+positiveSamples.size());
		for (Iterator<Word<String>> it = positiveSamples.iterator(); it.hasNext(); ) {
			Word<String> element = it.next();
			if (!model.accepts(element) ) {
				System.out.println("The automaton does not accept "+element);
			}
		}
		Collection<Word<String>> negativeSamples = getNegativeExamples(negative);
		System.out.println("Number of negative examples "+negativeSamples.size());
		for (Iterator<Word<String>> it1 = negativeSamples.iterator(); it1.hasNext(); ) {
			Word<String> element = it1.next();
			if (model.accepts(element) ) {
				System.out.println("The automaton accepts "+element);
			}
		}
	}

	/**
	 * Learns actively: L* asks membership queries answered from the two sample sets and
	 * equivalence queries checked against the same samples. It does not work from the samples
	 * directly.
	 */
	public static void buildautomatonL(String palphabet, String pos, String neg) throws Exception {
		long startTime = System.nanoTime(); 
		String path = "";
		if (pos.contains("generalization"+File.separator)) {
			path = pos.replace("positive.txt","");
		}
		Alphabet<String> alphabet = new ListAlphabet<>(getActions(palphabet));
		Collection<Word<String>> positive = getPositiveExamples(pos);
		Collection<Word<String>> negative = getNegativeExamples(neg);
		// Built from both sample sets. Every L* query passes through the CounterOracle wrapper,
		// which counts queries under the label "membership queries".
		MBOracle<String> sampleOracle = new MBOracle<>(positive,negative);
		CounterOracle<String,Boolean> mqOracle = new CounterOracle<>(sampleOracle, "membership queries");
		ClassicLStarDFA<String> lstar = new ClassicLStarDFABuilder<String>().withAlphabet(alphabet).withOracle(mqOracle).create();

		SampleSetEQOracle<String, Boolean> eqOracle = new SampleSetEQOracle<>(false);
		// addAll asks mqOracle for each sample's expected output, so these lookups are counted as
		// queries too. A word can only come back as a counterexample if the hypothesis disagrees
		// with it.
		eqOracle.addAll(mqOracle, positive);
		eqOracle.addAll(mqOracle, negative);

		Experiment<DFA<?, String>> experiment = new Experiment<>(lstar, eqOracle, alphabet);

		// Alternates between building a hypothesis and asking the equivalence oracle until no
		// sample word contradicts it.
		experiment.run();
		DFA<?, String> model = experiment.getFinalHypothesis();

		long finalTime = System.nanoTime(); 
		// Prints the same state count as the other methods, but under the label "Size:".
		System.out.println("Size: "+ model.size());
		System.out.println("Execution time "+(finalTime-startTime)/1000000);
		if (!path.equals("")) {
			// Output folder "LSTAR", with the same digit-suffix naming as EDSM and RPNI.
			FileWriter myWriter = new FileWriter(path+"LSTAR"+File.separator+"automaton"+
					neg.substring(neg.length() - 5, neg.length() - 4)+".txt");
			BufferedWriter writer = new BufferedWriter(new FileWriter(path+"LSTAR"+File.separator+"time"+
					neg.substring(neg.length() - 5, neg.length() - 4)+".txt"));
			writer.write(((finalTime-startTime)/1000000)+" ms");
			writer.close();
			GraphDOT.write(model, alphabet, myWriter);
			myWriter.close();
		}
		else {
			Timestamp timestamp = new Timestamp(System.currentTimeMillis());
			FileWriter myWriter = new FileWriter("LSTAR"+File.separator+"automaton"+
					timestamp.toString().replace(" ", "_")+".txt");
			BufferedWriter writer = new BufferedWriter(new FileWriter("LSTAR"+File.separator+"time"+
					timestamp.toString().replace(" ", "_")+".txt"));
			writer.write(((finalTime-startTime)/1000000)+" ms");
			writer.close();
			GraphDOT.write(model, alphabet, myWriter);
			myWriter.close();
		}
		// Here the same collection given to the learner is checked again rather than the file being
		// reread.
		System.out.println("Number of positive examples "+positive.size());
		for (Iterator<Word<String>> it = positive.iterator(); it.hasNext(); ) {
			Word<String> element = it.next();
			if (!model.accepts(element) ) {
				System.out.println("The automaton does not accept "+element);
			}
		}
		System.out.println("Number of negative examples "+negative.size());
		for (Iterator<Word<String>> it1 = negative.iterator(); it1.hasNext(); ) {
			Word<String> element = it1.next();
			if (model.accepts(element) ) {
				System.out.println("The automaton accepts "+element);
			}
		}
	}

	/**
	 * Expects exactly the arguments algorithm, alphabet file, positive file and negative file.
	 * args[3] is read for every algorithm, MDL included, so fewer than four arguments throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static void main(String[] args) throws Exception {
		String algorithm = args[0];
		String alphabet = args[1];
		String positive = args[2];
		String negative = args[3];
		
		// Only the exact, case-sensitive strings "MDL", "EDSM" and "RPNI" are matched; any other
		// value runs L*.
		if (algorithm.equals("MDL")) {
			if (positive.contains("generalization"+File.separator)) {
				String path = positive.replace("positive.txt","");
				// mkdirs also creates missing parent folders. The exists check skips the call when
				// the folder is already there.
				File theDir = new File(path+File.separator+"MDL");
				if (!theDir.exists()){
					theDir.mkdirs();
				}
			}
			else {
				File theDir = new File("MDL");
				if (!theDir.exists()){
					theDir.mkdirs();
				}
			}
			buildautomatonMDL(alphabet, positive);
		}
		else if (algorithm.equals("EDSM")) {
			if (positive.contains("generalization"+File.separator)) {
				String path = positive.replace("positive.txt","");
				File theDir = new File(path+File.separator+"EDSM");
				if (!theDir.exists()){
					theDir.mkdirs();
				}
			}
			else {
				File theDir = new File("EDSM");
				if (!theDir.exists()){
					theDir.mkdirs();
				}
			}
			buildautomatonEDSM(alphabet, positive, negative);
		}
		else if (algorithm.equals("RPNI")) {
			if (positive.contains("generalization"+File.separator)) {
				String path = positive.replace("positive.txt","");
				File theDir = new File(path+File.separator+"RPNI");
				if (!theDir.exists()){
					theDir.mkdirs();
				}
			}
			else {
				File theDir = new File("RPNI");
				if (!theDir.exists()){
					theDir.mkdirs();
				}
			}
			buildautomatonRPNI(alphabet, positive, negative);
		}
		else {
			if (positive.contains("generalization"+File.separator)) {
				String path = positive.replace("positive.txt","");
				File theDir = new File(path+File.separator+"LSTAR");
				if (!theDir.exists()){
					theDir.mkdirs();
				}
			}
			else {
				File theDir = new File("LSTAR");
				if (!theDir.exists()){
					theDir.mkdirs();
				}
			}
			buildautomatonL(alphabet, positive, negative);
		}
	}

	/**
	 * Keeps file order and duplicates, and every line becomes a symbol, blank lines included. The
	 * resulting list fixes the alphabet's symbol order, which also orders the DOT output.
	 */
	private static List<String> getActions(String path) throws Exception {
		List<String> actions = new LinkedList<>();
		File file = new File(path);

		BufferedReader br = new BufferedReader(new FileReader(file));
		String st;
		while ((st = br.readLine()) != null) {
			actions.add(st);
		}
		br.close();

		return actions;
	}

	private static Collection<Word<String>> getPositiveExamples(String path) throws Exception {
		// A HashSet, so identical lines collapse into one word, and the sample counts printed
		// later are distinct words, not lines.
		Collection<Word<String>> result = new HashSet<>();
		File file = new File(path);

		BufferedReader br = new BufferedReader(new FileReader(file));
		String st;
		while ((st = br.readLine()) != null) {
			LinkedList<String> l1 = new LinkedList<>();
			// split(" ") keeps empty tokens between doubled spaces but drops trailing ones. A
			// blank line becomes a one-symbol word whose symbol is "", not the empty word.
			String[] splited = st.split(" ");
			for (String i : splited) {
				l1.add(i);
			}
			result.add(Word.fromList(l1));
		}
		br.close();
		return result;
	}

	/**
	 * Parses exactly like getPositiveExamples; only the caller's use of the result differs.
	 */
	private static Collection<Word<String>> getNegativeExamples(String path) throws Exception {
		Collection<Word<String>> result = new HashSet<>();
		File file = new File(path);

		BufferedReader br = new BufferedReader(new FileReader(file));
		String st;
		while ((st = br.readLine()) != null) {
			LinkedList<String> l1 = new LinkedList<>();
			String[] splited = st.split(" ");
			for (String i : splited) {
				l1.add(i);
			}
			result.add(Word.fromList(l1));
		}
		br.close();
		return result;
	}
}
