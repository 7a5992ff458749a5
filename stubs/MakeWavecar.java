/*
 * Stand-in for the plane-wave simulation program that writes WAVECAR; that program is not to be had
 * here. Run as `java MakeWavecar.java` in a folder, it writes there a small WAVECAR in the layout that
 * main.ProjectWave reads: fixed-length, zero-padded, little-endian records; a header of record length,
 * spin 1 and precision tag 45200; a record of k-point count, band count, cutoff and lattice vectors;
 * then per k-point a record of plane-wave count, k coordinates and (real energy, imaginary energy,
 * occupation) per band, followed by one record per band of interleaved 4-byte float coefficients.
 * The values are made up, not computed.
 */
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MakeWavecar {

	public static void main(String[] args) throws IOException {
		int numKPoints = 3;
		int numBands = 6;
		int numPlaneWaves = 8;
		int recordLength = Math.max((4 + 3 * numBands) * 8, 2 * numPlaneWaves * 4);

		ByteBuffer file = ByteBuffer.allocate(recordLength * (2 + numKPoints * (1 + numBands)));
		file.order(ByteOrder.LITTLE_ENDIAN);

		putDoubles(file, 0, recordLength, 1, 45200);
		putDoubles(file, recordLength, numKPoints, numBands, 400.0,
				5.0, 0.0, 0.0,
				0.0, 5.0, 0.0,
				0.0, 0.0, 5.0);

		for(int kIdx = 0; kIdx < numKPoints; kIdx++){
			int at = recordLength * (2 + kIdx * (1 + numBands));
			putDoubles(file, at, numPlaneWaves, 0.25 * kIdx, 0.0, 0.0);

			// Energies spread from -3 eV upwards in 1.5 eV steps; bands below 0.5 eV are occupied.
			for(int band = 0; band < numBands; band++){
				double energy = -3.0 + 1.5 * band + 0.1 * kIdx;
				putDoubles(file, at + 32 + 24 * band, energy, 0.0, energy < 0.5 ? 1.0 : 0.0);

				int coefficients = at + recordLength * (1 + band);
				for(int i = 0; i < 2 * numPlaneWaves; i++)
					file.putFloat(coefficients + 4 * i, (float)Math.sin(1 + kIdx + band + 0.5 * i));
			}
		}

		try(FileOutputStream out = new FileOutputStream("WAVECAR")){
			out.write(file.array());
		}
		System.out.println("WAVECAR: " + numKPoints + " k-points, " + numBands + " bands, " + numPlaneWaves + " plane waves, record length " + recordLength);
	}

	private static void putDoubles(ByteBuffer file, int at, double... values){
		for(int i = 0; i < values.length; i++)
			file.putDouble(at + 8 * i, values[i]);
	}
}
