package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs ProjectWave as its users do: its own java process in a folder holding WAVECAR.
 */
public class ProjectWaveTest {

	private static final int REC = 160;
	private static final int K_POINTS = 2;
	private static final int PLANE_WAVES = 4;
	/** Arguments 2 -1 0.5 give the range [-1, 2]: both bounds, one inside, two outside */
	private static final double[] ENERGIES = {-1.5, -1.0, 0.5, 2.0, 2.5};
	private static final double[] OCCUPATIONS = {0.0, 0.5, 0.5, 0.5, 0.0};

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void rewritesOccupationsInRangeAndCopiesEverythingElse() throws Exception {
		String printed = convert(1, 45200, ENERGIES, OCCUPATIONS);
		assertTrue(printed, printed.contains("record length: \t160"));
		assertTrue(printed, printed.contains("num k-points: \t2"));
		assertTrue(printed, printed.contains("num bands: \t5"));
		assertTrue(printed, printed.contains("Band Energy 1: \t-1.0 + 0.125i"));

		// Spin flag 2 repeats the k-points, precision flag 45210 stores coefficients as doubles,
		// and fewer than four bands are printed without running past them.
		convert(2, 45210, new double[]{2.5, 2.0, -1.0}, new double[]{0.0, 0.5, 0.5});
	}

	/**
	 * Converts a WAVECAR of the given spin flag, precision flag and band energies with the arguments
	 * 2 -1 0.5, checks that WAVECAR.out is the input with the given occupations, returns what it printed.
	 */
	private String convert(int spins, int precision, double[] energies, double[] occupations) throws Exception {
		ByteBuffer in = ByteBuffer.allocate(REC * (2 + spins * K_POINTS * (1 + energies.length))).order(ByteOrder.LITTLE_ENDIAN);
		in.putDouble(0, REC).putDouble(8, spins).putDouble(16, precision);
		double[] second = {K_POINTS, energies.length, 400, 5, 0, 0, 0, 5, 0, 0, 0, 5};
		for(int i = 0; i < second.length; i++)
			in.putDouble(REC + 8 * i, second[i]);
		for(int k = 0; k < spins * K_POINTS; k++){
			int at = REC * (2 + k * (1 + energies.length));
			in.putDouble(at, PLANE_WAVES).putDouble(at + 8, 0.5 * k).putDouble(at + 16, 0.25).putDouble(at + 24, -0.25);
			for(int b = 0; b < energies.length; b++){
				in.putDouble(at + 32 + 24 * b, energies[b]).putDouble(at + 40 + 24 * b, 0.125 * b).putDouble(at + 48 + 24 * b, 1.0);
				for(int i = 0; i < 2 * PLANE_WAVES; i++){
					if(precision == 45210)
						in.putDouble(at + REC * (1 + b) + 8 * i, 100 * k + 10 * b + i + 0.1);
					else
						in.putFloat(at + REC * (1 + b) + 4 * i, 100 * k + 10 * b + i + 0.5f);
				}
			}
		}
		ByteBuffer expected = ByteBuffer.wrap(in.array().clone()).order(ByteOrder.LITTLE_ENDIAN);
		for(int k = 0; k < spins * K_POINTS; k++)
			for(int b = 0; b < energies.length; b++)
				expected.putDouble(REC * (2 + k * (1 + energies.length)) + 48 + 24 * b, occupations[b]);
		Files.write(new File(folder.getRoot(), "WAVECAR").toPath(), in.array());

		String printed = run("2", "-1", "0.5");

		assertArrayEquals(expected.array(), Files.readAllBytes(new File(folder.getRoot(), "WAVECAR.out").toPath()));
		return printed;
	}

	@Test
	public void badArgumentsPrintUsageAndMissingInputIsReported() throws Exception {
		new File(folder.getRoot(), "WAVECAR").createNewFile();
		File output = new File(folder.getRoot(), "WAVECAR.out");
		assertTrue(run().startsWith("Specify energy range"));
		assertTrue(run("-1", "two", "0.5").startsWith("Specify energy range"));
		assertFalse(output.exists());

		new File(folder.getRoot(), "WAVECAR").delete();
		assertTrue(run("-1", "2", "0.5").contains("FileNotFoundException: WAVECAR"));
		assertFalse(output.exists());
	}

	/** Runs main.ProjectWave in the temporary folder, expects exit status 0 and returns what it printed */
	private String run(String... args) throws IOException, InterruptedException {
		String[] command = new String[4 + args.length];
		command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = "main.ProjectWave";
		System.arraycopy(args, 0, command, 4, args.length);
		Process process = new ProcessBuilder(command).directory(folder.getRoot()).redirectErrorStream(true).start();
		String printed = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(printed, 0, process.waitFor());
		return printed;
	}
}
