import com.talmerel.globalyzer.license.GlobalyzerLicense;
import com.talmerel.globalyzer.license.GlobalyzerLicenseException;
import com.talmerel.globalyzer.license.LicenseUtils;

/**
 * Checks the Globalyzer.license in the folder given as the first argument and prints the
 * license's fields, or the reason it is refused (exit code 1).
 */
public class CheckLicense {

	public static void main(String[] args) {
		try {
			GlobalyzerLicense license = LicenseUtils.validateLicenseAndCheckEndDate(args.length > 0 ? args[0] : null);
			System.out.println("version: " + license.getVersion());
			System.out.println("company-name: " + license.getCompanyName());
			System.out.println("end-date: " + license.getEndDate());
			System.out.println("num-lines: " + license.getNumLines());
			System.out.println("num-projects: " + license.getNumProjects());
			System.out.println("num-products: " + license.getNumProducts());
			System.out.println("num-repositories: " + license.getNumRepositories());
		} catch (GlobalyzerLicenseException e) {
			System.out.println("License refused: " + e.getMessage());
			System.exit(1);
		}
	}
}
