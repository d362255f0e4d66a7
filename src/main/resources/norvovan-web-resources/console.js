/*
 * The console's own script: marks the Console's highlight terms (document.hlTerms)
 * in the listed error messages and shows or hides the date filter form.
 * Runs again on the content that the auto-refresh puts in the page.
 */
$(function() {
	function escapeHtml(text) {
		return $('<div/>').text(text).html();
	}

	var terms = $.map(document.hlTerms || [], function(term) {
		return term ? term.replace(/[.*+?^${}()|[\]\\]/g, '\\$&') : null;
	});
	if (terms.length > 0) {
		var pattern = new RegExp(terms.join('|'), 'gi');
		$('.errorTitle a').each(function() {
			var text = $(this).text(), html = '', last = 0, match;
			while ((match = pattern.exec(text)) != null) {
				html += escapeHtml(text.substring(last, match.index)) + '<mark>' + escapeHtml(match[0]) + '</mark>';
				last = pattern.lastIndex;
			}
			$(this).html(html + escapeHtml(text.substring(last)));
		});
	}

	$('#showFilterForm').click(function() {
		$('#filterForm').toggleClass('hide');
		return false;
	});
});
