/*
 * Times one stage: the start is taken when the mark is created, and the end stays empty until
 * setEnd is called. Each later setEnd call moves the end time again.
 */
package oracle.upgrade.commons.pojos;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Optional;

import oracle.upgrade.commons.pojos.tracing.Stage;

public class Mark implements Serializable {

	private static final long serialVersionUID = -5183777432236367935L;
	private final Stage stage;
	private final LocalDateTime start;
	private LocalDateTime end = null;

	public Mark(Stage stage) {
		this.stage = stage;
		this.start = LocalDateTime.now();
	}

	public Optional<LocalDateTime> getStart() {
		// Always present, since the start is set in the constructor.
		return Optional.of(start);
	}

	public Optional<LocalDateTime> getEnd() {
		return Optional.ofNullable(end);
	}

	public void setEnd() {
		this.end = LocalDateTime.now();
	}

	public Stage getStage() {
		return stage;
	}

}
