<button type="button" class="submit resetButton" onclick="resetQuestion({$FID});">&#8634;</button>
